/*
 * Shows an audio playlist in a RecyclerView and drives a bound AudioService with intents for play,
 * pause, stop, skip and seek. The service's broadcasts are mirrored in the seek bar, time labels,
 * title line and play/pause buttons. The playlist is built at once from resource arrays or, when
 * those arrays mark it expandable, loaded, expanded and saved through Audio301291_PlaylistManager,
 * whose answers arrive in PlaylistManagerReceiver. Shuffle and repeat modes live in shared
 * preferences and are pushed to both the local playlist and the service's playlist. The per-track
 * context menu leads to track info, sharing and permission-gated sound setting, and its handler
 * also serves cache actions.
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
import android.content.res.Resources;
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
 * Acts as the click listener for the control buttons and as the adapter's track-click and
 * track-menu listener. setupList passes this activity to the PlaylistAdapter for those roles, so
 * row taps arrive in onTrackClick and long presses in onCreateTrackMenu.
 */
public class Audio301291 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean enabled = true;
    
    /**
     * Being static, one checker is shared by every instance of this activity; isParentReachable
     * hands it this activity and the fixed key "material" and returns its answer unchanged.
     */
    private static MivorioActivity.ParentChecker sharedActivityState = new MivorioActivity.ParentChecker();
    @Override protected boolean isParentReachable() { return sharedActivityState.isReachable(this, "material"); }
    
    /**
     * Passed to FallbackNames.getName to build the share text when neither the service nor the
     * selected item yields any text.
     */
    int nameResId = -1;
    
    /**
     * Carries a pending sound request across the permission dialog, the system permission prompt
     * and the write-settings screen: 1 means ringtone, 2 notification, 3 alarm, and -1 means
     * nothing is pending. It is reset to -1 after every outcome, and it is saved and restored with
     * the instance state so the request survives recreation.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position that goes with pendingRequestCode. onRequestPermissionsResult and
     * onActivityResult read it, so it must be set before either can run; -1 means none.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one already
     * showing instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Initial tint for controls and indicators; applyThemeColor, called at the end of onCreate,
     * replaces both this and mutedColor before any indicator is redrawn.
     */
    private int accentColor = -536870913;
    private int mutedColor = -536870913;
    /**
     * True only between onServiceConnected and onStop or onServiceDisconnected. Together with
     * serviceBinding it keeps onStart from binding twice and tells onStop whether there is a
     * binding to undo.
     */
    private boolean serviceBound = false;
    /**
     * Set just before each bindService call and cleared only in onStop, so a bind still in
     * progress also counts as active.
     */
    private boolean serviceBinding = false;
    
    /**
     * Menu switches: ringtone, notification and alarm start off, so onCreateTrackMenu leaves those
     * entries out and their branches in onContextItemSelected are skipped; sharing starts on.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is pinned with an icon or
     * removed.
     */
    private boolean showShareAction = true;
    
    /**
     * Builds the share text. For example, title "Song", artist "Band" and year "1999" give "Song
     * (Band, 1999)", and an album alone gives "Song (Album)". Remote items get a space and their
     * URL appended. Without a title only the URL is used, and a null item gives an empty inner
     * text. A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                result = trackTitle;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = ((artist != null) && (artist.length() > 0));
                boolean showAlbum = ((album != null) && (album.length() > 0));
                boolean showYear = ((year != null) && (year.length() > 0));
                if (showArtist || showAlbum || showYear) {
                    result += " (";
                    // Artist leads when present and the others follow after commas. For example,
                    // artist "Band" with year "1999" and no album gives "Song (Band, 1999)".
                    if (showArtist) {
                        result += artist;
                        if (showAlbum) {
                            result += ", " + album;
                        }
                        if (showYear) {
                            result += ", " + year;
                        }
                    }
                    else if (showAlbum) {
                        result += album;
                        if (showYear) {
                            result += ", " + year;
                        }
                    }
                    else if (showYear) {
                        result += year;
                    }
                    result += ")";
                }
                // At this point result holds at least the title, so the space is always added
                // before the URL.
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                // Without a title the remote check is skipped: the URL is used whatever kind of
                // item this is, and an empty or null URL leaves the result empty.
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    result = item.uri;
                }
            }
        }
        // An empty return means nothing could be built, and the share handlers then substitute the
        // FallbackNames text themselves.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }
    
    /**
     * Records the request, then takes one of three paths. If write access to external storage is
     * missing and a rationale should be shown, the explanation dialog comes first. If it is
     * missing without a rationale, the system prompt opens directly. If it is already granted, the
     * sound is set at once. requestType is 1, 2 or 3 and doubles as the permission request code.
     */
    private void requestRingtonePermission(int requestType, int trackIndex) {
        pendingRequestCode = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode equals requestType here, having been stored
                                // at the top, so onRequestPermissionsResult maps the answer back
                                // to the right sound type.
                                ActivityCompat.requestPermissions(Audio301291.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            // Any choice other than OK clears the pending request, so a later
                            // permission result or settings return cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Back or an outside tap dismisses the dialog without a button; the pending
                    // request is dropped the same way.
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The answer comes back in onRequestPermissionsResult, which reads
                // pendingTrackIndex because only the request code travels with the system prompt.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else  {
            // Permission is already held, so the sound is set synchronously; a requestType outside
            // 1 to 3 sets nothing, though the pending values are still cleared below.
            switch (requestType) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Checks run in a fixed order: external storage mounted, playlist present, valid index, item
     * not a live stream, and, for ringtones only, a cellular phone present. The first check to
     * fail shows a long toast. Only when all pass is SetRingtoneService started, so the work
     * itself runs outside this activity.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // isValidIndex guards the lookup, so a stale -1 from a reset pendingTrackIndex
                // ends at the "could not get selected item" toast instead of a failed lookup.
                AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (item != null) {
                    // Live streams are rejected for all three sound types; the message names the
                    // type through getRingtoneTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist's folder and the sound type travel as extras; the
                        // service reports back with the broadcasts that SetRingtoneReceiver
                        // listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_ITEM", item);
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
     * Maps the three RingtoneManager types to localized names for the toasts above. Any other
     * value throws IllegalArgumentException; every caller in this class passes one of the three
     * constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * The activity's own playlist. onServiceConnected may replace it with the service's live
     * object, and PlaylistManagerReceiver replaces it with each loaded or expanded playlist.
     */
    private Playlist playlist;
    /**
     * The three receivers are created and registered in onStart, then unregistered and set to null
     * in onStop; a null value is what lets onStart register again.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the track resource arrays describe an expandable playlist. It decides whether the
     * playlist goes through the manager (load, expand, save on stop, reload on restart) or is
     * built directly in onCreate. It is saved with the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    
    /**
     * Asks Audio301291_PlaylistManager to load the playlist JSON file with the given maximum age.
     * The answer arrives asynchronously as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * leads to expandPlaylist. onCreate passes 0 when a track-info dialog is being restored and
     * 86400000 ms (24 hours) otherwise; onRestart passes 86400000 ms.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301291.PlaylistManager.action.LOAD", null, this, Audio301291_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301291_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the info dialog. showTrackInfo fills them, onCreate
     * restores them from saved state, and onPrepareDialog copies them into the views, so they must
     * be set before showDialog(DIALOG_TRACK_INFO).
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
     * Item whose info lookup is waiting or running. It is saved as a Parcelable so that after
     * recreation the wait dialog's onPrepareDialog can start the lookup again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup. It is cancelled when the wait dialog is cancelled and in onDestroy, and
     * cleared when results reach showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so that a value written on one thread is seen by reads on another; it is restored
     * from saved state and compared in isNewBadHtml.
     */
    volatile String lastBadHtml;
    
    /**
     * True only for a non-null value that differs from lastBadHtml. With lastBadHtml null, "x"
     * gives true; once lastBadHtml is "x", "x" gives false and null always gives false. For live
     * streams onPrepareDialog starts a metadata lookup only when this is true.
     */
    private boolean isNewBadHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }
    
    /**
     * Clears the task and pending item at once, then posts the dialog work to uiHandler. That
     * Handler belongs to the thread that built the activity, so the dialog and field updates run
     * there whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @SuppressWarnings("ConstantConditions")
                @Override public void run() {
                    // The wait dialog is removed rather than dismissed, so the next
                    // DIALOG_WAIT_TRACK_INFO is created fresh by onCreateDialog.
                    removeDialog(DIALOG_WAIT_TRACK_INFO);
                    // TrackMetadata.empty() is compared by identity; any other non-null metadata
                    // fills the extra fields.
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        String eol = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // Station title and current song are joined by a blank line. For
                            // example, item title "Radio" and song "Tune" become "Radio", an empty
                            // line, then "Tune".
                            trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String statusString = (metadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each from a
                        // format string.
                        trackInfoShoutcast = statusString + eol + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol + getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections; only the title, listener block and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Scroll resets to the top so a new dialog does not open at the previous
                    // dialog's offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog reads the fields set above, which is why they are all
                    // assigned before this call.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * Applies a repeat mode everywhere it is held: the bound service, the local playlist, the
     * indicator and the shared preferences entry that getRepeatMode reads. commit writes
     * synchronously, so an immediate getRepeatMode already sees the new value. A null or empty
     * toastText shows nothing, which is how the menu path stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null){
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }
    
    /**
     * SHUFFLE only recolours the current drawable with the accent; every other mode also resets
     * the drawable and uses the muted colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Sets the mode on the local playlist and shuffles it, then on the service's live playlist,
     * and then persists the mode under PLAYLIST_MODE. Switching to SEQUENTIAL only changes the
     * mode field; no order is restored here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist livePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
        if (livePlaylist != null) {
            livePlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // With SHUFFLE, the live playlist is shuffled only if hasSameOrder reports an
                    // order differing from the local one. A playlist that shares the order just
                    // produced is therefore left as it is. With no local playlist, the live one is
                    // always shuffled.
                    if (!livePlaylist.hasSameOrder(playlist)) {
                        livePlaylist.shuffle();
                    }
                } else {
                    livePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffle);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null){
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }
    
    /**
     * OFF shows the plain repeat icon in the muted colour, ONE_TRACK shows the repeat-one icon in
     * the accent and ALL_TRACKS shows the plain icon in the accent. applyThemeColor uses the same
     * accent rule.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeat) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // The second setColorFilter replaces the first, so ALL_TRACKS ends up tinted
                    // with the accent using SRC_IN like the other cases.
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers dismissal by back or an outside tap, when no button fires.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonClick, DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClick)
                .setNegativeButton(android.R.string.cancel, buttonClick)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }
    
    /**
     * Compares playlists only and does not look at whether anything is playing;
     * updatePlayPauseButtons combines it with the service's isPlaying. It is false while the
     * service is unbound or the local playlist is null.
     */
    private boolean isPlaylistPlaying() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Exactly one of the two buttons is visible. Pause shows only when the player is playing and
     * the service's playlist is this one. If the service is playing some other playlist, this
     * screen still shows play.
     */
    private void updatePlayPauseButtons(boolean playerIsPlaying) {
        boolean isPlaylistPlaying = (playerIsPlaying && isPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * blinkRunnable flips the current-time label between visible and invisible on each run.
     * blinkHandler is started when playback pauses and stopped, with the label forced visible, on
     * every other state and in onStop.
     */
    private boolean blinkVisible = false;
    private final Handler uiHandler = new Handler();
    private final Runnable blinkRunnable = new Runnable() {
        @Override public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    };
    private Blinker blinkHandler = new Blinker(blinkRunnable);
    private TextView currentTimeView;
    /**
     * The view is looked up lazily and cached; if the layout has no such view the call does
     * nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    private TextView totalTimeView;
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    
    /**
     * Makes clickedPos current locally, then, only if the service is bound and the adapter yields
     * an item, gives the service this playlist and sends a play intent carrying the track index.
     * With no service, only the local index changes and nothing plays.
     */
    private void playTrack(int clickedPos) {
        if (playlist != null) {
            playlist.setCurrentIndex(clickedPos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = ((adapter != null) ? (AudioItem) adapter.getItem(clickedPos) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", clickedPos);
                startService(intent);

                // Dropping the cached title view makes the next updateSeekBar fetch the view again
                // and refill it from the service's now-playing text.
                trackTitleView = null;
                // If the binding was lost, the play intent is reused to bind again; otherwise the
                // seek bar is refreshed for the new track now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }
    
    @Override public void onTrackClick(int clickedPos) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (clickedPos >= 0) {
            playTrack(clickedPos);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    
    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audio301291_activity_title); }
    
    @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
    
    /**
     * Always returns "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }
    
    /**
     * The parent class names come from a string-array resource.
     */
    @Override public String[] getParentClassNamesArray()   {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }
    
    /**
     * Overridden with an empty body and no call to super, so the base class's handling of this
     * hint does not run.
     */
    @Override protected void onUserLeaveHint() {
    }
    
    @Override protected boolean isDetailActivity() { return false; }
    
    @Override protected boolean getHandleCustomWindowColor() { return false;  }
    
    @Override protected boolean isToolbarEnabled() { return true; }
    
    /**
     * audio_main must supply the music-controls ViewStub, the recycler, the ad layout and the seek
     * bar that onCreate and later methods look up.
     */
    @Override protected void setContentView() { setContentView(R.layout.audio_main); }
    
    /**
     * Saves the first fully visible row, with NO_POSITION stored as 0, under listIndex in the
     * activity's own preferences, which are separate from the shared file holding the modes.
     * setupList scrolls back to it. The player state and current track are added only when a
     * playlist exists, and nothing is written without a layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == RecyclerView.NO_POSITION) topIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIndex);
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
     * Null or empty text is ignored; otherwise the single cached Toast is updated and shown again.
     */
    private void showToast(String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Order matters: the controls must be inflated before their listeners are attached, and the
     * recycler must exist before setupList can run in the non-expandable branch. Saved state is
     * read before the load decision because it sets the load's maximum age.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        

        setToolbarTitle(R.string.Audio301291_activity_title);
                    
            // The controls come from a ViewStub, so they exist only after inflate. NO_ID as the
            // inflated id leaves the inflated root with the id from its own layout.
            ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setLayoutResource(R.layout.music_controls);
                musicControls.setInflatedId(View.NO_ID);
                View inflated = musicControls.inflate();
                // If inflation gives nothing, the stub is hidden so it takes no space.
                if (inflated == null) {
                    musicControls.setVisibility(View.GONE);
                }
            }

            
            // Play, pause, previous, next, shuffle and repeat all report to this activity's
            // onClick, which dispatches on the view id.
            if (playButton == null) playButton =  (ImageButton) findViewById(R.id.play);
            if (playButton != null) {
                playButton.setOnClickListener(this);
            }
            
            if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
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
            
            ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
            if (shuffleIndicator != null) {
                shuffleIndicator.setOnClickListener(this);
            }
            
            ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
            if (repeatIndicator != null) {
                repeatIndicator.setOnClickListener(this);
            }
            
        
        // No adapter is set here; the list stays empty until setupList runs, either below or when
        // the manager's playlist broadcast arrives.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
            // The keys read here are the ones written in onSaveInstanceState. The dialog is wanted
            // again if it was showing or if a lookup was pending, and in that case the load below
            // uses a maximum age of 0.
            boolean wantTrackInfoDialog = false;
            if (savedInstanceState != null) {
                showingTrackInfo = wantTrackInfoDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
                lastBadHtml = savedInstanceState.getString("LastBad7Html");
                pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
                if (pendingTrackInfoItem != null)  wantTrackInfoDialog = true;
                trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
                trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
                trackInfoYear = savedInstanceState.getString("TrackInfoYear");
                trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
                trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
                // The restored title line is shown at once so the status survives rotation before
                // the service reconnects.
                statusText = savedInstanceState.getString("StatusText");
                if (statusText != null) {
                    setTrackTitle(statusText);
                }
                startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
                playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }
            
            // Cleared so that neither setupList nor onServiceConnected auto-plays track 0 on this
            // start.
            playlistRefreshPending = false;
            // If the manager is idle, the playlist source is decided now: an expandable playlist
            // is requested from the manager and shows the refresh action, and any other playlist
            // is built here from resource arrays. If the manager is already loading or expanding,
            // its broadcast will deliver the playlist later.
            if (!Audio301291_PlaylistManager.isLoadingOrExpanding(this)) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio301291_track_types, R.array.Audio301291_track_files);
                if (playlistExpandable) {
                    needRefreshAction = true;
                    loadPlaylist(showingTrackInfo || wantTrackInfoDialog ? 0L : 86400000L);
                } else {
                    
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio301291/playlist_784255_710560_301291";
                // expand returns an expander that is used from here on; the saved shuffle and
                // repeat modes and the owner class are set on it before build, so the playlist
                // starts with the persisted settings.
                expander = expander.expand(this,
                                R.array.Audio301291_track_files, R.array.Audio301291_track_titles, R.array.Audio301291_track_descriptions, R.array.Audio301291_track_types);
                        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                        expander.shuffleMode = getShuffleMode();
                        expander.repeatMode = getRepeatMode();
                        expander.ownerClassName = this.getClass().getName();
                        playlist = expander.build();
                    
                    setupList();
                }
            } else {
                // On a fresh start the expandable flags are computed again, because no saved state
                // supplied them.
                if (savedInstanceState == null) {
                    needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                            R.array.Audio301291_track_types, R.array.Audio301291_track_files);
                }
                // The spinner is shown only while expanding; a plain load in progress shows none.
                if (Audio301291_PlaylistManager.isExpanding(this)) {
                    startRefreshAnimation();
                }
            }

        // Volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdHelper.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Style.DEFAULT);
        
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            // displayRotation keeps its default of -1 if no display is available.
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 means no palette colour yet, so the toolbar theme's colours are used until
        // onToolbarSwatchReady delivers one.
        applyThemeColor(-1);
    }
    
    /**
     * A background colour of -1 means none was supplied; otherwise the controls bar gets the
     * toolbar colour. The control colours are always re-applied afterwards, with the palette
     * colour, which may itself be -1.
     */
    @Override protected void onToolbarSwatchReady(int backgroundColor, int paletteColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
                LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
                if (musicControls != null) {
                    musicControls.setBackgroundColor(toolbarColor);
                }
            
        }
        applyThemeColor(paletteColor);
    }
    
    /**
     * -1 selects the toolbar theme's text colour as the accent; if the theme attribute does not
     * resolve, the previous accent stays. Any other value is used directly, so a palette colour
     * equal to -1, opaque white 0xFFFFFFFF, also takes the theme path. The muted colour is the
     * theme's secondary text colour for that accent, or the accent itself when there is no theme.
     */
    private void applyThemeColor(int paletteColor) {
        if (paletteColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
                if (toolbarThemeId != 0) {
                    accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarThemeId));
                }
        } else {
            accentColor = paletteColor;
        }
        mutedColor = accentColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            mutedColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, toolbarThemeId), accentColor);
        }

            ImageView playIcon = (ImageView) findViewById(R.id.play);
            if (playIcon != null) {
                playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }

            ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
            if (pauseIcon != null) {
                pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }

            TextView songTitle = (TextView) findViewById(R.id.track_title);
            if (songTitle != null) {
                songTitle.setTextColor(accentColor);
            }

            TextView timeCurrent = (TextView) findViewById(R.id.time_current);
            if (timeCurrent != null) {
                timeCurrent.setTextColor(accentColor);
            }

            ImageView prevIcon = (ImageView) findViewById(R.id.prev);
            if (prevIcon != null) {
                prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }

            ImageView nextIcon = (ImageView) findViewById(R.id.next);
            if (nextIcon != null) {
                nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
            
            // Shuffle and repeat icons follow the persisted modes with the same accent-or-muted
            // rule as updateShuffleIndicator and updateRepeatIndicator.
            ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
            if (shuffleIcon != null) {
                shuffleIcon.setColorFilter(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE
                        ? accentColor : mutedColor, PorterDuff.Mode.SRC_IN);
            }

            ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
            if (repeatIcon != null) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                repeatIcon.setColorFilter(currentRepeatMode == Playlist.RepeatMode.ONE_TRACK
                        || currentRepeatMode == Playlist.RepeatMode.ALL_TRACKS
                        ? accentColor : mutedColor, PorterDuff.Mode.SRC_IN);
            }

            TextView timeTotal = (TextView) findViewById(R.id.time_total);
            if (timeTotal != null) {
                timeTotal.setTextColor(accentColor);
            }
            
    }
    
    private int toolbarColor;
    
    /**
     * If the menu already has its refresh item, the item's view becomes the progress layout.
     * Otherwise startProgressWhenActionReady is set so that onCreateOptionsMenu starts the spinner
     * once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }
    
    /**
     * Always clears the deferred-start flag as well, so a menu created later does not start a
     * spinner that was meant to stop.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenActionReady = false;
    }
    
    /**
     * Ids for the managed dialogs used with showDialog and removeDialog. onCreateDialog builds a
     * dialog once per id until it is removed, and onPrepareDialog runs before every showing.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_TRACK_INFO = 3;
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or cancel clears showingTrackInfo, so the dialog
                                // is not restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_WAIT_TRACK_INFO:
                ProgressDialog prog = new ProgressDialog(this);
                dialog = prog;
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog so the next request
                // creates a fresh one. Nothing happens if no task has been started.
                prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_WAIT_TRACK_INFO);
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
     * Group ids identify the action, while each menu item's id carries the track position;
     * onContextItemSelected switches on the group and uses the id as the playlist index.
     */
    private static final int RINGTONE_GROUP_ID = 1;
    private static final int NOTIFICATION_GROUP_ID = 2;
    private static final int ALARM_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int TRACK_INFO_GROUP_ID = 6;
    private static final int START_DOWNLOAD_GROUP_ID = 11;
    private static final int PLAY_OFFLINE_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int PLAY_CACHED_GROUP_ID = 14;
    private static final int PLAY_UNCACHED_GROUP_ID = 15;
    private static final int PAUSE_CACHED_GROUP_ID = 16;
    private static final int STOP_CACHED_GROUP_ID = 17;
    private static final int MAKE_IMMEDIATE_GROUP_ID = 18;
    private static final int DELETE_CACHED_GROUP_ID = 19;
    
    /**
     * Positions outside the playlist give an empty menu. The track-info entry is added only when
     * the item exists, and the ringtone entry also needs a cellular phone. Other entries follow
     * their show flags.
     */
    @Override public void onCreateTrackMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasCellularPhone()) menu.add(RINGTONE_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (showNotificationOption) menu.add(NOTIFICATION_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (showAlarmOption) menu.add(ALARM_GROUP_ID, position, Menu.NONE,  R.string.audio_context_menu_alarm_sound);
            if (showShareOption) menu.add(SHARE_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }
    
    /**
     * An item id of -1 goes straight to super, as does an unknown group. Every known group returns
     * true even when its action does nothing, such as a pause for a track that is not current.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();
        if (itemId != -1) {
            int index = itemId;
            int group = item.getGroupId();
            switch (group) {
                case RINGTONE_GROUP_ID:
                    // Write-settings access is checked first; requestWriteSettingsPermission leads
                    // through the system screen and onActivityResult back to
                    // requestRingtonePermission with the same code and index. Below API 23
                    // canWriteSettings is always true.
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case NOTIFICATION_GROUP_ID:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case ALARM_GROUP_ID:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case SHARE_GROUP_ID:
                    if (showShareOption) {
                        AudioItem audioItem = null;
                        String nowPlayingText = "";
                        Intent shareIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // The share text falls back to the FallbackNames name when
                                // buildNowPlayingText gives nothing, for example for an item with
                                // neither title nor URL.
                                nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, FallbackNames.getName(this, nameResId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            // The send intent starts directly, without a chooser.
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Both play groups end in playTrack; cached and uncached items are played the same
                // way here.
                case PLAY_CACHED_GROUP_ID:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PLAY_UNCACHED_GROUP_ID:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PAUSE_CACHED_GROUP_ID:
                    if ((audioService != null) && (playlist != null)) {
                        // Pause and stop act only when the service is on this playlist and the
                        // chosen position is its current track; any other position is ignored.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case STOP_CACHED_GROUP_ID:
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // For the current track, playback is rewound to 0 and its cache rank set to 0. For
                // any other track, only the rank changes, and only when the cache service is
                // bound. The list is redrawn only if one of these happened.
                case MAKE_IMMEDIATE_GROUP_ID:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemRank(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemRank(playlist.getUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case DELETE_CACHED_GROUP_ID:
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(index);
                        if (deleteItem != null) {
                            // With the cache service bound, the file is deleted directly;
                            // otherwise a DELETE intent goes to AudioCacheService, addressed with
                            // the application context.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(deleteItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", deleteItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Both download groups skip items that are not downloadable or are live streams.
                // They differ only in the third startDownload argument and the matching AUTOPLAY
                // extra: true here, false for PLAY_OFFLINE.
                case START_DOWNLOAD_GROUP_ID:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if ((downloadItem != null) && (downloadItem.isDownloadable() && (! downloadItem.type.isLiveStream()))) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(downloadItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case PLAY_OFFLINE_GROUP_ID:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if ((downloadItem != null) && (downloadItem.isDownloadable() && (! downloadItem.type.isLiveStream()))) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(downloadItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CANCEL_DOWNLOAD_GROUP_ID:
                    // Cancelling needs the bound cache service; there is no intent path for it.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null) {
                            audioCacheService.cancelDownload(downloadItem.uri);
                        }
                    }
                    break;
                case TRACK_INFO_GROUP_ID:
                    if (playlist != null) {
                        AudioItem trackInfoItem = playlist.getItem(index);
                        if (trackInfoItem != null) {
                            trackInfoItem.type.isLiveStream();
                            // Only the item is stored here; onPrepareDialog for the wait dialog
                            // reads it and starts the lookup.
                            pendingTrackInfoItem = trackInfoItem;
                            showDialog(DIALOG_WAIT_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }
    
    private CacheLoader cacheServiceRef;
    
    private CacheStatusTask cacheStatusTask;
    /**
     * Reconciles cache entries with the files on disk and with the player's state in the
     * background, and returns whether anything changed. The activity field must be set before
     * execute, because every step reads through it. onStop cancels the task.
     */
    final class CacheStatusTask  extends AsyncTask {
        Audio301291 activity;
        @Override protected void onCancelled() { }
        @Override protected Object doInBackground(Object[] urls) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean autoDelete = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this playlist is not the one playing, items are compared against
                    // AudioItem.empty().
                    AudioItem currentItem = (isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size); i++) {
                        // Cancellation is checked between items, so a cancel from onStop stops the
                        // scan at the next item.
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // a completed entry stays complete only while its cached file is still there
                                if (cacheItem.complete && !(autoDelete && ((activity.audioCacheService != null) && (url != null) && (url.length() > 0) && (new File(activity.audioCacheService.getItemPath(url))).exists()))) {
                                    activity.audioCacheService.setItemComplete(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued entries for downloadable, non-live
                                // items start downloading. Otherwise an entry still marked PLAYING
                                // or STREAMING is reset to STOPPED unless it is the track this
                                // playlist is playing.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && (! item.type.isLiveStream())) {
                                        activity.audioCacheService.startDownload(item.uri, false, false);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && !(isPlaylistPlaying && isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry copies the service's state, STREAMING or
                            // PLAYING while playing and PAUSED while paused; a stopped service
                            // leaves the entry as it is.
                            if (isPlaylistPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the completion flags are checked; play states
                    // are left alone.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size); i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.complete && !(autoDelete && ((activity.audioCacheService != null) && (url != null) && (url.length() > 0) && (new File(activity.audioCacheService.getItemPath(url))).exists()))) {
                                    activity.audioCacheService.setItemComplete(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // The result is boxed because the task is a raw AsyncTask; onPostExecute unboxes it.
            return new Boolean(changed);
        }
        @Override protected void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Every broadcast is ignored unless the service's playlist is this one, so playback of another
     * playlist does not touch this screen. TRACK_CHANGED is registered in onStart but matches none
     * of the branches below.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED".equals(action)) {
                        String playerStateName = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.STATE");
                        intent.getIntExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
                        // Enum.valueOf throws if the state extra is missing or not a PlaybackState
                        // name.
                        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerStateName);
                        switch (state) {
                            // Stopped resets the seek bar and time, shows play, stops blinking and
                            // clears the title unless it already reads the no_track text.
                            case Stopped:
                                if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                                if (seekBar != null) seekBar.setProgress(0);
                                setCurrentTimeText("0:00");
                                updatePlayPauseButtons(false);
                                if (blinkHandler != null) {
                                    if (currentTimeView != null) {
                                        blinkHandler.stop();
                                        currentTimeView.setVisibility(View.VISIBLE);
                                    }
                                }
                                if (statusText != null) {
                                    if (!statusText.equals(getString(R.string.no_track)))
                                        setTrackTitle("");
                                }
                                break;
                            // Preparing shows the service's now-playing text and the pause button,
                            // and zeroes progress because the new track has no position yet.
                            case Preparing:
                                if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                                updatePlayPauseButtons(true);
                                if (blinkHandler != null) {
                                    if (currentTimeView != null) {
                                        blinkHandler.stop();
                                        currentTimeView.setVisibility(View.VISIBLE);
                                    }
                                }
                                if (seekBar != null) seekBar.setProgress(0);
                                setCurrentTimeText("0:00");
                                break;
                            // updateSeekBar sets the maximum and position and schedules
                            // progressUpdater while playing.
                            case Playing:
                                updateSeekBar();
                                updatePlayPauseButtons(true);
                                if (blinkHandler != null) {
                                    if (currentTimeView != null) {
                                        blinkHandler.stop();
                                        currentTimeView.setVisibility(View.VISIBLE);
                                    }
                                }
                                break;
                            // A pause starts blinking the current time; the next Playing,
                            // Preparing or Stopped state stops it.
                            case Paused:
                                updatePlayPauseButtons(false);
                                if (blinkHandler != null) blinkHandler.start();
                                break;
                        }
                        // Rows are redrawn after each state change so their per-track indicators
                        // follow the player.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED".equals(action)) {
                    // Positions are applied only while a seek bar is known; onStop sets it to
                    // null.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev710560.app784255.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. A non-empty text arriving while the
                    // service is stopped blanks the title instead, unless the title already shows
                    // no_track. For example, a stopped service sending "Song" over a title "Song"
                    // leaves "".
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track)))
                                    nowPlayingText = "";
                            }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev710560.app784255.broadcast.ERROR".equals(action)) {
                    // A null message leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    
    /**
     * Set when a spinner is requested before the refresh menu item exists; onCreateOptionsMenu
     * starts the spinner and stopRefreshAnimation clears the flag.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
     * playlists and saved with the instance state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Set on connection and kept after onServiceDisconnected and onStop; only onDestroy clears it.
     */
    private AudioService audioService;
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder, shows its current progress and resumes blinking if it
        // is paused, then aligns playlists. The shuffle and repeat indicators are redrawn last
        // from the persisted modes.
        @Override public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) blinkHandler.start();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist livePlaylist = audioService.getPlaylist();
                // If the service holds this same playlist, the activity adopts the service's
                // object so both share one index and state, and the adapter is pointed at it. A
                // different, non-empty service playlist is left playing untouched.
                if ((livePlaylist != null) && (livePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(livePlaylist)) {
                        playlist = livePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(livePlaylist);
                    }
                } else {
                    // A service with no playlist, or an empty one, receives the local playlist,
                    // with autoplay off and start index 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh that arrived before the binding plays from track 0 now, once, and then
                // clears the flag.
                if (playlistRefreshPending) {
                    playTrack(0);
                    playlistRefreshPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService still points at the old service until onDestroy.
            serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache service gets this activity's own cache file name as soon as it connects.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCacheFile("Audio301291_cache.dat");
        }
        @Override public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheServiceRef = null;
        }
    };
    private int displayRotation = -1;
    /**
     * Dispatches on the view id. Play hands this playlist to the service and starts it at the
     * current index, or 0 without a playlist. Pause and stop forward to the service. Previous and
     * next move the service when it plays this playlist; otherwise they only move the local index
     * and redraw, without playback.
     */
    @Override public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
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
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms with a
                // toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step
                // with a toast.
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }
    
    private SeekBar seekBar;
    
    private TextView trackTitleView;
    private String statusText;
    /**
     * The text is kept in statusText so onSaveInstanceState can store it and onCreate can show it
     * again; the view is fetched only when no cached one exists.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        boolean trackTitleViewValid = trackTitleView != null;
        if (!trackTitleViewValid) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }
    
    /**
     * Moves the seek bar and time label to the service's position and reschedules itself every
     * 1000 ms only while the service is playing, so the loop ends when playback stops or the seek
     * bar is dropped. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setCurrentTimeText(time);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * Builds a playlist with this screen's id, modes and owner, hands it to the manager through
     * setCurrentPlaylist before sending the intent, and passes the resource ids of the track
     * arrays with SAVE_AFTER_EXPANDING set. The result arrives as PLAYLIST_EXPANDED or ERROR, and
     * both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301291.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio301291_PlaylistManager.class);
        
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.id = "Audio301291/playlist_784255_710560_301291";
            expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.ownerClassName = this.getClass().getName();
        Audio301291_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID", R.array.Audio301291_track_files);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio301291_track_titles);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio301291_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio301291_track_types);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301291_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    
    /**
     * The playlist is handed over through the static setter first, then the SAVE intent names the
     * same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301291.PlaylistManager.action.SAVE", null, this, Audio301291_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301291_playlist.json");
        Audio301291_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    private boolean playlistRefreshPending;
    /**
     * The first call creates the adapter, with this activity as click and menu listener; later
     * calls only swap its playlist. The list then scrolls to the saved listIndex, or 0.
     */
    private void setupList() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio301291));
            } else {
                adapter = recyclerView.getAdapter();
                if (adapter != null) ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int pos = prefs.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(pos);
            }
            
            // A pending refresh auto-plays track 0 only when the service is stopped, or paused on
            // another playlist; the flag is cleared either way so it fires at most once.
            if (playlistRefreshPending && (playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                playlistRefreshPending = false;
            }
        }
    }
    
    /**
     * The persisted value wins, defaulting to OFF when none is stored. Enum.valueOf throws if the
     * stored name is not a RepeatMode. The playlist and service fallbacks are reached only when
     * prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    
    /**
     * Same rule as getRepeatMode with the PLAYLIST_MODE key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", MODE_PRIVATE);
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
    
    private boolean canWriteSettings() {
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true);
    }
    
    /**
     * A missing TelephonyManager counts as having a phone. Otherwise any phone type except
     * PHONE_TYPE_NONE counts, so a device reporting NONE gets no ringtone entry and a ringtone
     * request is refused.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = ((telephonyManager != null) ? telephonyManager.getPhoneType() : TelephonyManager.PHONE_TYPE_GSM);
        return ((telephonyManager == null) || (phoneType != TelephonyManager.PHONE_TYPE_NONE));
    }
    
    /**
     * Codes 1 to 3 mirror requestRingtonePermission; a denial or an empty result array, which the
     * platform gives when the prompt is interrupted, sets nothing. The pending values are cleared
     * afterwards in every case, including codes handed to super.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * Always explains first. OK opens the system write-settings screen for this package with
     * request code 50, and the pending values wait for onActivityResult; any other choice or a
     * cancel drops them.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names the package whose write-settings switch the screen
                        // shows.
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
        }, new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }
    
    /**
     * The result code is not consulted; canWriteSettings is checked again instead. If access is
     * now granted and both pending values are set, the storage step runs with them; if not, the
     * request is dropped. super runs for every request code.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_SET".equals(action)) {
                
            } else if ("com.mivorio.dev710560.app784255.SetRingtoneService.ERROR".equals(action)) {
                
            }
        }
    }
    
    // Hands a freshly loaded playlist to the service, keeping the track the service is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign playlist = newPlaylist before calling, so the equals test compares the
        // live playlist with the new one. If they differ and are not the same playlist, the
        // service keeps its own and nothing changes.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist livePlaylist = audioService.getPlaylist();
            if (livePlaylist != null) {
                if (! livePlaylist.equals(playlist)) {
                    if (! livePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The live index is kept if it still points at the service's current item.
                    // Otherwise the item is searched in the new playlist, first as an item and
                    // then by URI. For example, a current track moved from position 4 to 2 ends
                    // with index 2.
                    int index = livePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(livePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem liveItem = audioService.getCurrentItem();
                        if (liveItem != null) {
                            index = newPlaylist.indexOfItem(liveItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(liveItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Even when no index could be set, the new playlist takes the service's playback
                // state before being handed over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    
    /**
     * Dispatches the manager's answers. Loaded and expanded playlists replace the local one; a
     * load that failed triggers an expansion; an ERROR with ERROR_EXPANDING stops the spinner.
     * PLAYLIST_SAVED is registered but matches no branch.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app784255.Audio301291.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Captured before the swap: the service counts as playing this screen's list if it
                // has no playlist or holds the same playlist as the old local one. This local
                // variable hides the isPlaylistPlaying method.
                final boolean isPlaylistPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio301291_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The modes read from preferences are put on the new playlist, so whatever
                    // modes the file held do not override the user's settings.
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved again through the manager.
                    savePlaylist();
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // This call is the method, checked against the new playlist, and restores
                    // blinking if the service is paused on it.
                    if ((audioService != null) && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app784255.Audio301291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the stored playlist could not be loaded, the playlist is expanded from the
                // resource arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app784255.Audio301291.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean isPlaylistPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio301291_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to give.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev710560.app784255.Audio301291.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws if the status extra is not a PlaylistStatus name; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
     * The seek bar is looked up again on every call because onStop drops it. It is enabled only
     * while the service is bound and on this playlist. With a track loaded, the maximum, progress,
     * both time labels and, if the title view was dropped, the title are filled from the service,
     * and progressUpdater is scheduled while playing.
     */
    private void updateSeekBar() {
        seekBar =  (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setCurrentTimeText(time);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String totalTime = TimeFormatter.format(duration);
                        setTotalTimeText(totalTime);
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // A drag seeks the service only while this playlist is playing, but the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                    @Override public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                
            } else {
                
                seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * The share item is pinned with an icon or removed. The refresh item is kept only for
     * expandable playlists, and a spinner requested before the menu existed starts now.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
                refreshMenuItem = menu.findItem(R.id.refresh);
                if (startProgressWhenActionReady) startRefreshAnimation();
        } else {
                refreshMenuItem = null;
                menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Runs before each showing, so the checked radio items always reflect the persisted modes,
     * including changes made with the indicator buttons.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem checkedItem = shuffleModeMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                int checkIndex = 0;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        checkIndex = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkIndex = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkIndex = R.id.repeat_mode_all;
                        break;
                    default:
                        checkIndex = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = repeatModeMenu.findItem(checkIndex);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            
                // The list position is saved before expanding so setupList can scroll back after
                // the new playlist arrives.
                case R.id.refresh:
                    savePlaybackState();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case R.id.goto_current_track:
                    // This item always shows the no_current_track toast.
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                    break;
                
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    handled = true;
                    break;
                // The service's now-playing text is preferred when it has a track and the text is
                // not no_track, with a remote item's URL appended. That holds even if the service
                // is playing another playlist. Without a service track, the local current item is
                // described instead, and if nothing results the FallbackNames name is used.
                case R.id.share:
                    String nowPlayingText = "";
                    AudioItem audioItem = null;
                    if ((audioService != null) && audioService.hasTrack()) {
                        String songTitle = audioService.getNowPlayingText();
                        if ((songTitle != null) && (songTitle.length() > 0) && !songTitle.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, songTitle);
                        }
                        audioItem = audioService.getCurrentItem();
                        if ((audioItem != null) && audioItem.isRemote()) {
                            if ((nowPlayingText.length() > 0)) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += audioItem.uri;
                        }
                    } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        audioItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(audioItem);
                    }
                    if (nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.listening_to, FallbackNames.getName(this, nameResId));
                    }
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                    startActivity(shareIntent);
                    handled = true;
                    break;
                case R.id.repeat_mode_off:
                    // Repeat items count as handled only when a playlist exists; without one they
                    // fall through to super unchanged.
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
                case R.id.shuffle_mode_off:
                    // The shuffle items leave handled false, so super's onOptionsItemSelected also
                    // receives them after the mode is set.
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    break;
                case R.id.shuffle_mode_on:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, so it survives the activity being destroyed
        // afterwards.
        savePlaybackState();
        retainingInstance = false;
    }
    
    @Override public Object onRetainCustomNonConfigurationInstance() {
        // The platform calls this during a configuration change, before the activity is recreated;
        // onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. The manager's stored status chooses the action:
        // EXPANDED expands again, SAVED reloads with a 24-hour maximum age, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus storedStatus = Audio301291_PlaylistManager.readStatus(this);
            if (storedStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (storedStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These two are read back in onRestoreInstanceState; the other keys are read in onCreate.
        savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
        savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View mainView = trackInfoView.findViewById(R.id.scrollview);
            if (mainView != null) {
                trackInfoScrollY = mainView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onRestoreInstanceState runs after onStart, so a permission flow interrupted by
        // recreation resumes with its request code and index.
        pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
        pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);

    }

    @Override protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding starts the service if needed through BIND_AUTO_CREATE. Both flags are checked so
        // a bind that is still pending is not repeated.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev710560.app784255.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, which onStop guarantees, so
        // each is registered once per start.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.Audio301291.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app784255.Audio301291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app784255.Audio301291.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app784255.Audio301291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app784255.Audio301291.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the seek bar with whatever service reference is already held;
        // onServiceConnected refreshes it again once the binding completes.
        updateSeekBar();
    }

    @Override protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // An expandable playlist is saved on stop unless the manager is already saving or
            // expanding.
            if (!Audio301291_PlaylistManager.isSavingOrExpanding(this))  savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // A completed or pending bind is undone here. Both flags are reset so the next onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // The blinker restarts from onServiceConnected after the next start if still paused.
        if (blinkHandler != null) blinkHandler.stop();
        // Dropping these view references makes the next updateSeekBar and setTrackTitle look the
        // views up again.
        trackTitleView = null;
        
        seekBar = null;
        // The spinner stops and the deferred start is cleared, so a restart begins without one.
        stopRefreshAnimation();
    }
    
    @Override protected void onDestroy() {
        super.onDestroy();
        // A lookup still running is cancelled so its results do not arrive for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // The service reference kept since the last connection is dropped only here.
        audioService = null;
    }

    /**
     * Fills the info dialog from the trackInfo fields before each showing. Artist, album, year,
     * listener details and description each show heading, divider and text only when their text is
     * non-empty, and hide all three otherwise. An empty title shows the track_has_no_title string.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView infoTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (infoTitleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        infoTitleText.setText(trackInfoTitle);
                    } else {
                        infoTitleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView infoArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (infoArtistText != null) {
                        infoArtistText.setText(trackInfoArtist);
                        infoArtistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (infoArtistText != null) infoArtistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView infoAlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (infoAlbumText != null) {
                        infoAlbumText.setText(trackInfoAlbum);
                        infoAlbumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (infoAlbumText != null) infoAlbumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView infoYearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (infoYearText != null) {
                        infoYearText.setText(trackInfoYear);
                        infoYearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (infoYearText != null) infoYearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView infoShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (infoShoutcastText != null) {
                        infoShoutcastText.setText(trackInfoShoutcast);
                        infoShoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (infoShoutcastText != null) infoShoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView infoDescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (infoDescriptionText != null) {
                        infoDescriptionText.setText(trackInfoDescription);
                        infoDescriptionText.setVisibility(View.VISIBLE);
                        final ScrollView infoScroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (infoScroll != null) {
                            // Posting lets the scroll happen after the dialog is laid out;
                            // scrolling earlier would have nothing to scroll.
                            infoScroll.post(new Runnable() {
                                @Override public void run() {
                                    infoScroll.scrollTo(0,trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine!= null) descriptionLine.setVisibility(View.GONE);
                    if (infoDescriptionText != null) infoDescriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_WAIT_TRACK_INFO) {
            // Starts the lookup for the pending item. For a live stream, metadata is fetched only
            // when isNewBadHtml accepts its URI; otherwise the dialog opens at once with empty
            // metadata. Other items use AssetInfoTask for assets and FileInfoTask for anything
            // else.
            final AudioItem infoItem = pendingTrackInfoItem;
            if (infoItem != null) {
                if (infoItem.type.isLiveStream()) {
                    if (isNewBadHtml(infoItem.uri)) {
                        pendingTrackInfoItem = infoItem;
                        TrackInfoTask.Listener callback = new Audio301291_TrackMetadataListener(this, infoItem);
                        MetadataTask metadataTask = new MetadataTask(callback);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{infoItem.uri});
                    } else {
                        showTrackInfo(infoItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = infoItem;
                    TrackInfoListener callback = new TrackInfoResultListener(this, infoItem);
                    if (infoItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String url = infoItem.uri;
                            // The playlist folder prefixes the asset path; for example folder
                            // "tracks" and URI "a.mp3" open "tracks/a.mp3", and a null or empty
                            // folder leaves the URI alone.
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            // openFd throws when the path does not exist or the asset is stored
                            // compressed; the catch then clears the lookup and posts
                            // Audio301291_TrackInfoFallbackTask to the handler.
                            final AssetFileDescriptor afd = getAssets().openFd(url);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio301291_TrackInfoFallbackTask(this, infoItem));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{infoItem.uri});
                    }
                }
            } else {
                // With nothing to look up, the wait dialog is closed with a toast once this call has returned.
                if (uiHandler != null) {
                    uiHandler.post(new Audio301291_TrackInfoErrorTask(this));
                }
            }
        }
    }

}
