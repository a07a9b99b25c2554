/*
 * Runs an audio playlist screen. The playlist is either built at once from resource arrays or
 * loaded, expanded and saved by Audio301240_PlaylistManager, which is driven by service intents
 * and answers with broadcasts; it is shown in a RecyclerView and played through a bound
 * AudioService. Shuffle and repeat modes live in shared preferences and are pushed to both the
 * activity's playlist and the service's, while AudioServiceReceiver keeps the seek bar, the play
 * and pause buttons and the title in step with service broadcasts. Long-press actions set a track
 * as ringtone, notification or alarm sound through a two-step permission flow held in
 * permissionRequestCode and permissionTrackIndex; they also share a track, manage cached downloads
 * through AudioCacheService, or fetch track info into a dialog with a background task. onStart
 * binds the service and registers the receivers, and onStop releases them, so code that needs the
 * service first checks for a null service or a different playlist.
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

public class Audio301240 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Bundle keys under which onSaveInstanceState stores the pending info request, the last bad
     * stream URL, the status text and the info dialog fields; onCreate reads the same keys back,
     * so changing a key's value loses that state across recreation.
     */
    private static final String CURRENT_ITEM = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String STATUS_TEXT = "StatusText";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    /**
     * Playlist file name sent with every LOAD, EXPAND and SAVE intent to the playlist manager, so
     * all three work on the same file.
     */
    private static final String PLAYLIST_FILENAME = "Audio301240_playlist.json";
    /**
     * Name of the shared preferences file holding the REPEAT_MODE and PLAYLIST_MODE strings; the
     * list scroll position is kept separately in the activity's own getPreferences(0) file.
     */
    private static final String PREFERENCES_KEY = "com.mivorio.dev710560.app784255.AudioActivity";
    /**
     * Request code for the system write-settings screen; onActivityResult acts only on this value,
     * which differs from the permission codes 1 to 3 so the two result paths don't mix.
     */
    private static final int SETTINGS_PERMISSION_REQUEST_CODE = 50;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it.
     */
    private static MivorioActivity.ParentChecker sThemeHelper = new MivorioActivity.ParentChecker();
    private static boolean sFirstLaunch = true;
    /**
     * Last toolbar swatch colour, used as the control bar background.
     */
    private int toolbarColor;
    /**
     * Text last put into the track title label; it is saved with the instance state and put back
     * through setTitle in onCreate.
     */
    private String statusText;
    private SeekBar seekBar = null;
    private TextView currentTimeView = null;
    private TextView totalTimeView = null;
    private TextView titleView = null;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    /**
     * serviceBindRequested is set as soon as bindService is called and serviceBound once
     * onServiceConnected runs; onStop unbinds when either is true, so a bind still in progress is
     * released as well.
     */
    private boolean serviceBindRequested = false;
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private AudioService audioService = null;
    private AudioCacheService audioCacheService = null;
    private AudioServiceReceiver audioServiceReceiver = null;
    private SetRingtoneReceiver setRingtoneReceiver = null;
    private PlaylistManagerReceiver playlistManagerReceiver = null;
    /**
     * Background cache check; onStop cancels it and drops the reference.
     */
    private Audio301240.CacheStateTask cacheStateTask;
    /**
     * When true, the next refreshAdapter with a service present, or the next service connection,
     * starts track 0 and clears it.
     */
    private boolean pendingAutoPlay;
    /**
     * Remembers that the refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu shows it then. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Feature switches: shareInActionBar keeps the share action in the action bar, and the other
     * flags decide which entries onCreateTrackMenu adds and which groups onContextItemSelected
     * acts on.
     */
    private boolean shareInActionBar = true;
    private boolean shareMenuEnabled = true;
    private boolean ringtoneMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    /**
     * True when the playlist comes from the playlist manager service (load, expand, save) rather
     * than being built directly from resource arrays in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    int fallbackNameRes = -1;
    /**
     * Pending ringtone action: code 1, 2 or 3 (ringtone, notification, alarm) and the playlist
     * index it applies to; -1 in both means nothing is pending. Both survive the permission
     * dialogs, the settings screen and instance state.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Decides whether the options menu keeps the refresh item; onCreate sets it from whether the
     * playlist is expandable.
     */
    private boolean needRefresh;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Icon and text colours of the control bar; applyToolbarColors replaces these starting values
     * from the toolbar colour or theme, and the mode indicators use primary when a mode is on and
     * secondary when off.
     */
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;
    /**
     * Visibility the blinker applies next to the current time label; it flips on every blink.
     */
    private boolean blinkOn = false;
    /**
     * Built with the no-argument constructor while the activity is constructed, so it posts to
     * that thread's looper, the main thread for an activity; showTrackInfo and onPrepareDialog
     * post their UI work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu removes
     * it; showRefreshAction and hideRefreshAction both check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Playlist shown in the list. It is replaced by the manager's playlist on load or expand
     * broadcasts, and by the service's own playlist object when the service already holds the same
     * list, so the adapter and the service can share this one object.
     */
    private Playlist playlist;
    private CacheLoader pendingCacheLoad;
    /**
     * Inflated once in onCreateDialog(2) and reused by onPrepareDialog to fill fields and by
     * onSaveInstanceState to read the scroll offset.
     */
    View trackInfoView;
    /**
     * Vertical scroll of the info dialog; saved while the dialog shows, restored by a posted
     * scrollTo, and reset to 0 whenever new info opens.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched; set before showDialog(3), cleared when the lookup
     * finishes, fails or is cancelled, and saved so onCreate can tell a lookup was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info lookup; cancelled with interruption when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask metadataTask;
    /**
     * Stream URL for which metadata is skipped: a live stream whose URL equals it opens its info
     * without a lookup. Declared volatile, so a write made on any thread is seen by the reads
     * here.
     */
    volatile String lastBadHtml;
    /**
     * Texts shown by the info dialog, filled by fillTrackInfo; an empty or null value hides the
     * matching row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is meant to be open; cleared by its OK and cancel handlers and
     * saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Builds share text for one item. With a title, the artist, album and year that are present
     * follow in parentheses, comma separated, and a remote item adds its URI; without a title the
     * URI alone is used. For example title "Song", artist "A", no album, year "1999" and remote
     * URI "u" give "Song (A, 1999) u", which is then wrapped in listening_to. A null item or empty
     * result returns "" so callers can pick a fallback.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            // An empty title skips the metadata and the remote URI suffix below, so the URI is not
            // added twice.
            if (title == null || title.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one field is present; otherwise the bare
                // title is used.
                if (hasArtist || hasAlbum || hasYear) {
                    result = title + " (";
                    if (hasArtist) {
                        result = (result + artist) + (hasAlbum ? ", " + album : "") + (hasYear ? ", " + year : "");
                    } else if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result = result + ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                } else {
                    result = title;
                }
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result = result + " ";
                    }
                    result = result + item.uri;
                }
            }
        }
        // Wrapped only when non-empty, because callers test for "" to choose the fallback name.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned; from 23
     * on the user must allow it on the system screen.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    // True when the device has a phone radio (or the phone type cannot be determined).
    private boolean hasTelephony() {
        // "phone" is Context.TELEPHONY_SERVICE and phone type 0 is
        // TelephonyManager.PHONE_TYPE_NONE.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Second step of a ringtone action, reached once write-settings access is settled: it checks
     * the external storage write permission and either runs setAsRingtoneOrSound at once or asks
     * for it. Code and index are stored first because the answer arrives later in a dialog
     * callback or in onRequestPermissionsResult, which read them back. A check result of 0 is
     * PackageManager.PERMISSION_GRANTED.
     */
    private void prepareRingtoneAction(int requestCode, int indexInPlaylist) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = indexInPlaylist;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the user has refused before, a confirmation explains the need first; only its
            // OK button goes on to the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 is DialogInterface.BUTTON_NEGATIVE and -1 BUTTON_POSITIVE; any answer
                        // but OK clears the pending action so a later result cannot act on a stale
                        // index.
                        switch (which) {
                            case -2:
                                Audio301240.this.permissionRequestCode = -1;
                                Audio301240.this.permissionTrackIndex = -1;
                                return;
                            case -1:
                                // The stored code becomes the request code that
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio301240.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio301240.this.permissionRequestCode);
                                return;
                            default:
                                Audio301240.this.permissionRequestCode = -1;
                                Audio301240.this.permissionTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio301240.this.permissionRequestCode = -1;
                        Audio301240.this.permissionTrackIndex = -1;
                    }
                });
            } else {
                // The answer arrives in onRequestPermissionsResult, which maps the code the same
                // way as the switch below.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to RingtoneManager types 1 (TYPE_RINGTONE), 2
            // (TYPE_NOTIFICATION) and 4 (TYPE_ALARM); with the permission already held the action
            // runs now and the pending state is cleared.
            switch (requestCode) {
                case 1:
                    setAsRingtoneOrSound(indexInPlaylist, 1);
                    break;
                case 2:
                    setAsRingtoneOrSound(indexInPlaylist, 2);
                    break;
                case 3:
                    setAsRingtoneOrSound(indexInPlaylist, 4);
                    break;
                default:
                    break;
            }
            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing with back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener doNothing) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(doNothing).create().show();
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio301240_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sThemeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Restores the pending ringtone action so a permission or settings result delivered after
     * recreation still finds its code and playlist index; -1 when absent.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
        permissionTrackIndex = savedInstanceState.getInt("PermissionTrackIndex", -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration-change restart; the retained object itself is still decided by the
     * base class.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return from the background an expandable playlist is refreshed according to the manager's
     * last status: EXPANDED expands again from the resource arrays, SAVED reloads the saved file
     * with max age 86400000 ms (24 hours), and any other status leaves the current playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio301240_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * -1 means no swatch colour, so the control bar keeps its previous background; the text colour
     * is passed through, where -1 makes applyToolbarColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Derives primaryIconColor from the given text colour, or from the toolbar theme when it is
     * -1, then secondaryIconColor from the theme relative to the primary. Play, pause, previous,
     * next, the title and both time labels take the primary colour; each mode indicator takes
     * primary when its mode is on and secondary otherwise. Every lookup is null-checked because
     * the control bar may not have been inflated.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.primaryIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, theme));
            }
        } else {
            this.primaryIconColor = textColor;
        }
        // Secondary stays equal to primary when the theme attribute can't be resolved.
        this.secondaryIconColor = this.primaryIconColor;
        int theme2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme2 != 0) {
            this.secondaryIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, theme2), this.primaryIconColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryIconColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryIconColor);
        }
        ImageView imageView3 = (ImageView) findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView4 = (ImageView) findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE counts as on; SEQUENTIAL as off.
            shuffleIndicator.setColorFilter(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE
                    ? this.primaryIconColor : this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            Playlist.RepeatMode currentRepeatMode = getRepeatMode();
            // Both repeating modes count as on; only OFF is drawn in the secondary colour.
            repeatIndicator.setColorFilter(currentRepeatMode == Playlist.RepeatMode.ONE_TRACK
                    || currentRepeatMode == Playlist.RepeatMode.ALL_TRACKS
                    ? this.primaryIconColor : this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryIconColor);
        }
    }

    /**
     * Stops the blinker and cancels any info lookup with interruption so it can't deliver into
     * this instance, then drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (blinker != null) {
            blinker.stop();
        }

        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
    }

    /**
     * Saves the list scroll position and player state whenever the activity leaves the foreground,
     * so refreshAdapter can restore the row later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        this.retainingInstance = false;
    }

    /**
     * Saves the pending permission state, the info request, the last bad stream URL, the info
     * dialog texts and scroll offset, the refresh flags and the status text; onCreate and
     * onRestoreInstanceState read them back. The scroll offset is read from the live dialog only
     * while it shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("PermissionRequestCode", permissionRequestCode);
        outState.putInt("PermissionTrackIndex", permissionTrackIndex);
        if (this.pendingTrackItem != null) {
            // Stored only when present; on restore its presence marks an info lookup that was
            // under way.
            outState.putParcelable(CURRENT_ITEM, this.pendingTrackItem);
        }
        outState.putString(LAST_BAD_HTML, this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString(STATUS_TEXT, this.statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Return from the system write-settings screen. If access is now granted, the stored action
     * continues into prepareRingtoneAction, which still checks the storage permission; otherwise
     * the pending action is dropped. Every request code is also passed on to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                    prepareRingtoneAction(this.permissionRequestCode, this.permissionTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Codes 1 to 3 come from prepareRingtoneAction and run the action with RingtoneManager types
     * 1, 2 and 4 when the first result is 0, PERMISSION_GRANTED. An empty results array runs
     * nothing. The pending state is cleared afterwards for every code, including those handed to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtoneOrSound(this.permissionTrackIndex, 1);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtoneOrSound(this.permissionTrackIndex, 2);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtoneOrSound(this.permissionTrackIndex, 4);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * A negative index means no valid row and is ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventPrefix();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. The group id names the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info) and the item id carries the playlist index,
     * which onContextItemSelected decodes. A missing item still gets the other entries under a
     * generic header but no info entry; the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Brings the cache state of each playlist item in line with the player and the files on disk.
    final class CacheStateTask extends AsyncTask {
        /**
         * Must be set before execute; the task reads the activity's playlist and both services
         * from its background thread.
         */
        Audio301240 activity;

        /**
         * Runs off the main thread and returns true when any cache entry was rewritten, so
         * onPostExecute redraws the list. The loop checks isCancelled on every pass so the cancel
         * in onStop ends it early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another playlist, the comparison item is
                    // AudioItem.empty() and isCurrentPlaylist stays false, so the player-state
                    // block below is skipped for every row.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A complete entry is marked incomplete when caching is off or its
                                // file is gone from the cache path.
                                if (cacheItem.complete && !(cacheEnabled && activity.isCachedFilePresent(url))) {
                                    activity.audioCacheService.setItemComplete(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only with auto download on, and
                                // only for downloadable items that are not live streams; otherwise
                                // playing or streaming entries for any row but the service's
                                // current one are reset to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current row takes its state from the player: STREAMING
                            // or PLAYING while playing, PAUSED while paused. Each such write sets
                            // changed, so a playing track makes every run redraw the list.
                            if (isCurrentPlaylist && isCurrentItem) {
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
                    // Without the audio service only the completeness check runs; play states are
                    // left as they are.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url) && activity.audioCacheService.getItem(url).complete && !(cacheEnabled && activity.isCachedFilePresent(url))) {
                                activity.audioCacheService.setItemComplete(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when something changed and the task was not cancelled in the meantime.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the control bar, wires its buttons to onClick, sets up the list, restores saved
     * state and then obtains the playlist: an expandable playlist is loaded through the manager
     * unless one is already loading or expanding, and a fixed one is built at once from resource
     * arrays. The service is bound in onStart, not here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio301240_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id of its own root view.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                // 8 is View.GONE.
                stub.setVisibility(8);
            }
        }
        // Every control button shares this activity as click listener; onClick tells them apart by
        // view id.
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        ImageButton imageButton2 = (ImageButton) findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        ImageButton imageButton3 = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        ImageButton imageButton4 = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean expanding = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(CURRENT_ITEM);
            // A restored info request or open info dialog counts as expanding, which makes the
            // load below pass max age 0.
            expanding = this.pendingTrackItem != null || this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(STATUS_TEXT);
            if (this.statusText != null) {
                setTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared on every create, so neither refreshAdapter nor the service connection starts
        // track 0 unless it is set again.
        this.pendingAutoPlay = false;
        // While the manager is idle the playlist source is decided now. For an expandable playlist
        // a LOAD starts with max age 86400000 ms (24 hours), or 0 when restoring track info, and
        // its result comes back as a broadcast to PlaylistManagerReceiver.
        if (!Audio301240_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio301240_track_types, R.array.Audio301240_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long maxAgeMillisecs = 86400000;
                if (this.showingTrackInfo || expanding) {
                    maxAgeMillisecs = 0;
                }
                startPlaylistLoad(maxAgeMillisecs);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays with the
                // stored shuffle and repeat modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio301240/playlist_784255_710560_301240";
                Playlist.PlaylistExpander resourceExpander = expander.expand(this, R.array.Audio301240_track_files, R.array.Audio301240_track_titles, R.array.Audio301240_track_descriptions, R.array.Audio301240_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, a restored activity keeps its saved flags and a fresh one
            // recomputes them; the spinner is requested if an expansion is running.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio301240_track_types, R.array.Audio301240_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio301240_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdHelper.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Style.DEFAULT);
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 selects the theme's text colour until a toolbar swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress shown while info is fetched; as
     * managed dialogs both go through onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Clearing the flag stops onPrepareDialog and onSaveInstanceState from
                        // treating the dialog as open.
                        Audio301240.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio301240.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the lookup and removes the dialog, so the next
                        // showDialog(3) builds a fresh one and onPrepareDialog starts a new
                        // lookup.
                        if (Audio301240.this.metadataTask != null) {
                            Audio301240.this.metadataTask.cancel(true);
                            Audio301240.this.metadataTask = null;
                            Audio301240.this.pendingTrackItem = null;
                            Audio301240.this.removeDialog(3);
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
     * For dialog 2 it copies the trackInfo fields into the view, but only while showingTrackInfo
     * is set and the view exists; for dialog 3 it starts the info lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional field follows one rule: a non-empty value shows heading, divider
                // and text (0 is View.VISIBLE), while empty or null sets all three to 8,
                // View.GONE, so no blank row remains.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out and
                            // its height is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio301240.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        } else if (id == 3) {
            // Preparing the progress dialog starts the lookup for pendingTrackItem. A live stream
            // uses MetadataTask unless its URL equals lastBadHtml; in that case no lookup is
            // made and the info opens without metadata.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (differsFromLastBad(item.uri)) {
                        this.pendingTrackItem = item;
                        TrackInfoTask.Listener listener = new Audio301240_MetadataListener(this, item);
                        MetadataTask task = new MetadataTask(listener);
                        this.metadataTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    TrackInfoListener listener = new Audio301240_TrackInfoListener(this, item);
                    // An asset is opened under the playlist folder when one is set. For example,
                    // folder "a" and url "t.mp3" give "a/t.mp3". Other items are looked up by
                    // FileInfoTask from their URL.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        this.metadataTask = task;
                        try {
                            String url = item.uri;
                            String folder = this.playlist.folder;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            // openFd throws IOException when the path can't be opened as a
                            // descriptor; the catch below handles it.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Clears the task and pending item so a later request starts afresh,
                            // then posts Audio301240_ShowTrackRunnable with the item on the
                            // handler.
                            this.metadataTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio301240_ShowTrackRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(listener);
                        this.metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no pending item, Audio301240_ToastRunnable is posted instead of starting a
                // lookup.
                this.handler.post(new Audio301240_ToastRunnable(this));
            }
        }
    }

    /**
     * TrackMetadata.empty() is a shared marker compared by identity. With it, or with null, the
     * title is the bare item title and the stream section is empty. Artist, album and year are
     * always cleared, so those rows stay hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            // Uses the platform line separator; for item title "Radio" and song "Live" the dialog
            // title becomes "Radio", two line breaks, then "Live".
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            // Five lines: online or offline (online != 0 counts as online), current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Completes an info lookup. Task and pending item are cleared at once, and the dialog work is
     * posted to the handler for the main thread. Inside, the progress dialog is removed, the
     * fields are filled, the scroll is reset to 0 and the flag is set before showDialog(2),
     * because onPrepareDialog reads those fields and skips filling while the flag is false. The
     * dialog would otherwise show old values.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.metadataTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio301240.this.removeDialog(3);
                    Audio301240.this.fillTrackInfo(item, metadata);
                    Audio301240.this.trackInfoScrollY = 0;
                    Audio301240.this.showingTrackInfo = true;
                    Audio301240.this.showDialog(2);
                    Audio301240.this.differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URL, so a live stream without a URL gets no lookup.
     */
    private boolean differsFromLastBad(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * True only with a bound cache service and a non-empty URL whose cache path exists on disk.
     */
    private boolean isCachedFilePresent(String url) {
        return this.audioCacheService != null && url != null && url.length() > 0 && new File(this.audioCacheService.getItemPath(url)).exists();
    }

    /**
     * Binds the audio service once per start, with the flags blocking a second bind while one is
     * pending, and registers the three receivers, each guarded by a null check so repeated starts
     * don't register twice. onStop undoes all of it. If the service hasn't connected yet
     * updateSeekBar only disables the bar; onServiceConnected calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent audioService = new Intent("com.mivorio.dev710560.app784255.audio.action.START", null, this, AudioService.class);
            // Player type 0, the same value the play button sends.
            audioService.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; serviceConnection receives it.
            bindService(audioService, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track change and error,
            // all handled by AudioServiceReceiver.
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
            // Result broadcasts of SetRingtoneService.
            IntentFilter filter2 = new IntentFilter("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.mivorio.dev710560.app784255.SetRingtoneService.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, filter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            // Playlist manager results; PlaylistManagerReceiver handles loaded, not loaded,
            // expanded and error, and ignores saved.
            IntentFilter filter3 = new IntentFilter("com.mivorio.dev710560.app784255.Audio301240.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.mivorio.dev710560.app784255.Audio301240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.mivorio.dev710560.app784255.Audio301240.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.mivorio.dev710560.app784255.Audio301240.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.mivorio.dev710560.app784255.Audio301240.PlaylistManager.broadcast.ERROR");
            filter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, filter3);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds and unregisters every receiver. titleView and seekBar are cleared so
     * they are looked up again after the next start; the audioService field keeps its value until
     * onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio301240_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheStateTask != null) {
            this.cacheStateTask.cancel(true);
            this.cacheStateTask = null;
        }
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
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
        this.titleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * The playlist reaches the manager through its static current-playlist slot, set before
     * startService; the intent carries only the action and file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301240.PlaylistManager.action.SAVE", null, this, Audio301240_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio301240_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Reads the stored mode name with OFF as default. Enum.valueOf either returns a constant or
     * throws, so the playlist, service and OFF fallbacks run only if getSharedPreferences returns
     * null; a stored name that is no constant throws IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_KEY, 0);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same pattern as getRepeatMode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_KEY, 0);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Creates the adapter on first use, with this activity as context and as both listeners, and
     * afterwards swaps in the current playlist. It then scrolls to the row saved by savePosition
     * and, if auto play is pending and a service is present, may start track 0; the pending flag
     * is cleared once that check has run.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio301240));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                // Defaults to row 0 when nothing was saved; the index applies to whatever playlist
                // the adapter now holds.
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.pendingAutoPlay && this.playlist != null && this.audioService != null) {
                boolean isPlaylistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // A stopped service, or one paused on another playlist, is free to take track 0; a
                // service playing or paused on this list keeps its track.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(0);
                }
                this.pendingAutoPlay = false;
            }
        }
    }

    /**
     * Asks the manager to load the saved file with the given max age; the manager answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes PlaylistManagerReceiver call
     * expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301240.PlaylistManager.action.LOAD", null, this, Audio301240_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. A playlist built with
     * this id, owner class and the stored modes is handed over through the static slot, the intent
     * names the four arrays, and SAVE_AFTER_EXPANDING asks the manager to save the result. The
     * spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301240.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio301240_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio301240/playlist_784255_710560_301240";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio301240_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID", R.array.Audio301240_track_files);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio301240_track_titles);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio301240_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio301240_track_types);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Looks the bar up again on each call since onStop clears the field. The bar is enabled only
     * while the service holds this playlist. With a track, max becomes the duration, progress and
     * labels come from the service with -1 shown as 0:00, and while playing progressUpdater is
     * scheduled after 1000 ms.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when titleView is null, which is
                    // the case after onStop or playTrack cleared it.
                    if (this.titleView == null) {
                        setTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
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
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek; updates from setProgress arrive with fromUser
                        // false. The label follows the thumb even when the service holds another
                        // list.
                        if (fromUser && Audio301240.this.audioService != null) {
                            if (Audio301240.this.isPlaylistPlaying()) {
                                Audio301240.this.audioService.seekTo(progress);
                            }
                            Audio301240.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            // Made visible again because the blinker may have left the label at 4, View.INVISIBLE.
            this.currentTimeView.setVisibility(0);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * True only when a service is bound and its playlist is the same as this activity's by
     * isSamePlaylist; the playback state is not checked. The seek bar, the play and pause buttons,
     * previous and next, and AudioServiceReceiver are gated on it.
     */
    private boolean isPlaylistPlaying() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * With the menu item present the spinner layout replaces it; otherwise startProgressWhenReady
     * makes onCreateOptionsMenu show it later.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * 2 is MenuItem.SHOW_AS_ACTION_ALWAYS. The refresh item survives only when needRefresh is set,
     * and a spinner requested earlier is applied at this point.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareInActionBar) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(2);
            }
            if (shareAction != null) {
                shareAction.setShowAsAction(2);
                shareAction.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu opens; any shuffle
     * mode but SEQUENTIAL checks the on entry, and an unknown repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatMenu;
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem item = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu2 = menu.findItem(R.id.repeat_mode);
        if (repeatMenu2 != null) {
            SubMenu repeatSubMenu = repeatMenu2.getSubMenu();
            if (repeatSubMenu != null) {
                switch (getRepeatMode()) {
                    case OFF:
                        repeatMenu = repeatSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        repeatMenu = repeatSubMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatMenu = repeatSubMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        repeatMenu = repeatSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (repeatMenu != null) {
                    repeatMenu.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled entries set success; anything left false, including both shuffle entries, is also
     * passed to the base class, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshAdapter can restore it
                // when PLAYLIST_EXPANDED arrives.
                savePosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                success = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act only when a playlist exists; otherwise the mode stays and the
                // base class gets the item.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                    break;
                } else {
                    success = false;
                    break;
                }
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                    break;
                } else {
                    success = false;
                    break;
                }
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                    break;
                } else {
                    success = false;
                    break;
                }
            case R.id.share:
                String message = "";
                // The share text prefers the service's current track: its title inside
                // listening_to, unless the title is empty or equals no_track, followed by its URL.
                // Without a service track the playlist's current item is described, and an empty
                // result uses the fallback name of fallbackNameRes.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    message = describeItem(this.playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, FallbackNames.getName(this, this.fallbackNameRes));
                }
                // ACTION_SEND with plain text, started directly without a chooser.
                Intent message2 = new Intent("android.intent.action.SEND");
                message2.setType("text/plain");
                message2.putExtra("android.intent.extra.TEXT", message);
                startActivity(message2);
                success = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                success = true;
                break;
            default:
                break;
        }
        return success || super.onOptionsItemSelected(item);
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, updates the
     * indicator, stores the mode under PLAYLIST_MODE with a synchronous commit and toasts the
     * message when one is given. Choosing SHUFFLE reshuffles the activity's list on each call.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled separately only when there is no activity playlist or
            // the orders differ; when both are the same object the shuffle above already applies,
            // so it isn't shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_KEY, 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick repeated taps replace its text instead of queuing
            // messages.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE only changes the tint and keeps whatever drawable is set; the other modes
            // restore the shuffle icon in the secondary colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK switches to the repeat-one icon; ALL_TRACKS shows the plain icon in the
            // primary colour, because the second setColorFilter call replaces the first.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Play hands the playlist to the service and sends the current index; pause and stop send
     * service actions. Previous and next go through the service when it holds this playlist, and
     * otherwise only move the playlist's own index and redraw. The indicators toggle shuffle and
     * cycle repeat OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Index 0 is sent when there is no playlist.
                    intent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode rmode = getRepeatMode();
                switch (rmode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Sets the mode on the service and on the activity's playlist, updates the indicator, stores
     * it under REPEAT_MODE and toasts any message; from then on getRepeatMode returns the stored
     * mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_KEY, 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The group id selects the action and the item id is the playlist index; an id of -1 goes to
     * the base class. Ringtone groups 1 to 3 first need write-settings access, then
     * prepareRingtoneAction checks storage permission. Download and delete groups use the bound
     * cache service or, when unbound, send an intent to AudioCacheService. Every known group
     * returns true even when its checks fail; unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            prepareRingtoneAction(1, index);
                            break;
                        } else {
                            requestWriteSettingsPermission(1, index);
                            break;
                        }
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            prepareRingtoneAction(2, index);
                            break;
                        } else {
                            requestWriteSettingsPermission(2, index);
                            break;
                        }
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            prepareRingtoneAction(3, index);
                            break;
                        } else {
                            requestWriteSettingsPermission(3, index);
                            break;
                        }
                    }
                    break;
                case 4:
                    if (this.shareMenuEnabled) {
                        Intent message = null;
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(index);
                            if (selectedItem != null) {
                                String subject = describeItem(selectedItem);
                                // An empty description falls back to the fallback name inside
                                // listening_to, as the share menu does.
                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to, FallbackNames.getName(this, this.fallbackNameRes));
                                }
                                message = new Intent("android.intent.action.SEND");
                                message.setType("text/plain");
                                message.putExtra("android.intent.extra.TEXT", subject);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (message != null) {
                            startActivity(message);
                            break;
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem selectedItem2 = this.playlist.getItem(index);
                        if (selectedItem2 != null) {
                            selectedItem2.type.isLiveStream();
                            // The lookup starts in onPrepareDialog(3), so the item must be stored
                            // before the dialog is shown.
                            this.pendingTrackItem = selectedItem2;
                            showDialog(3);
                            break;
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem selectedItem3 = this.playlist.getItem(index);
                        // Group 11 downloads with auto play and group 12 without; both skip items
                        // that are not downloadable and live streams.
                        if (selectedItem3 != null && selectedItem3.isDownloadable() && !selectedItem3.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(selectedItem3.uri, false, true);
                            } else {
                                // Unbound case: the request goes to AudioCacheService as an intent
                                // carrying the item URI and the auto-play flag.
                                Intent intent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", selectedItem3.uri);
                                intent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                            break;
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem selectedItem4 = this.playlist.getItem(index);
                        if (selectedItem4 != null && selectedItem4.isDownloadable() && !selectedItem4.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(selectedItem4.uri, false, false);
                                break;
                            } else {
                                Intent intent2 = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", selectedItem4.uri);
                                intent2.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", false);
                                startService(intent2);
                                break;
                            }
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem selectedItem5 = this.playlist.getItem(index);
                        if (selectedItem5 != null) {
                            this.audioCacheService.cancelDownload(selectedItem5.uri);
                            break;
                        }
                    }
                    break;
                case 14:
                    playTrack(index);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(index);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause (16) and stop (17) act only on the row the service is on in this same
                    // playlist; startIndex and auto play are reset first.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        // Group 18 rewinds: the current row is sought to 0 and its cache rank
                        // reset to 0 when the cache service is bound; another row only has its
                        // rank reset. Another row with no cache service changes nothing and skips
                        // the redraw, though true is still returned.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemRank(this.playlist.getUri(index), 0);
                            }
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemRank(this.playlist.getUri(index), 0);
                        } else {
                            handled = false;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem selectedItem6 = this.playlist.getItem(index);
                        if (selectedItem6 != null) {
                            if (this.audioCacheService != null) {
                                // Group 19 deletes the cached file directly, or through a DELETE
                                // intent when the cache service is unbound.
                                this.audioCacheService.deleteCachedFile(selectedItem6.uri);
                                break;
                            } else {
                                Intent intent3 = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", selectedItem6.uri);
                                startService(intent3);
                                break;
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * First step of a ringtone action when canWriteSettings is false, which happens only on API 23
     * and later. OK opens the system write-settings screen for this package with code 50, answered
     * in onActivityResult; any other answer clears the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int indexInPlaylist) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = indexInPlaylist;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio301240.this.permissionRequestCode = -1;
                        Audio301240.this.permissionTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent2 = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI makes the settings screen open on this app's entry.
                        intent2.setData(Uri.parse("package:com.mivorio.dev710560.app784255"));
                        Audio301240.this.startActivityForResult(intent2, Audio301240.SETTINGS_PERMISSION_REQUEST_CODE);
                        return;
                    default:
                        Audio301240.this.permissionRequestCode = -1;
                        Audio301240.this.permissionTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio301240.this.permissionRequestCode = -1;
                Audio301240.this.permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Requires mounted external storage, a playlist and a valid index. Live streams are refused
     * for every type, and ringtones (type 1) also need a phone radio while notification and alarm
     * sounds don't. The item, the playlist folder and the type go to SetRingtoneService, whose
     * result broadcasts SetRingtoneReceiver is registered for.
     */
    private void setAsRingtoneOrSound(int indexInPlaylist, int ringtoneType) {
        AudioItem item;
        // "mounted" is Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(indexInPlaylist)) {
                    item = this.playlist.getItem(indexInPlaylist);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The only caller passes 1, 2 or 4, the RingtoneManager types; any other value throws.
     */
    private String getTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Selects the row, then plays it through the service. The item comes from the adapter, so the
     * adapter must already be set. titleView is cleared so the next title update looks the label
     * up again. Without a service nothing is sent, though the selection still changes.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            // startIndex 0 and auto play off are set before every play request made here.
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", index);
            startService(intent);
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                // Binding with the play intent lets onServiceConnected pick up the service and
                // refresh the controls once it is available; otherwise the seek bar is refreshed
                // now.
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    // Hands the playlist to the service, keeping the service's current track selected when it is the same list.
    private void applyPlaylistToService(Playlist newPlaylist) {
        // Both callers pass this.playlist as newPlaylist. A service list that is this same object
        // skips index matching; a different list that is not the same playlist is left alone and
        // nothing is handed over. Otherwise the service's index is kept when its indexed item is
        // the current item, or else the current item is searched for in the new list, first as an
        // item and then by URI. For example service index 3 holding current item X puts the new
        // list at 3.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's selection as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied also when the service list is the same object, so the playlist carries
                // the service's playback state, which savePosition later stores.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) saved as 0, plus the
     * playlist's player state and current track, in the activity's own preferences; refreshAdapter
     * restores the row.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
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

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Pause shows only while playing with this playlist in the service; in every other case play
     * shows, so when both buttons exist exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = false;
        if (isPlaying && isPlaylistPlaying()) {
            show = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (show) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (show) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * Calls with a String argument resolve to this overload rather than
     * Activity.setTitle(CharSequence), so they set the track title label and statusText, not the
     * window title.
     */
    private void setTitle(String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // The binder is a ServiceBinder holding a reference to the service. The seek bar is
        // refreshed and a paused service makes the time blink. If the service holds a non-empty
        // list that is the same playlist, the activity adopts that object so both share index and
        // state; if it holds none or an empty one, it receives the activity's list. A different
        // non-empty list is left playing.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio301240.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio301240.this.serviceBound = true;
            Audio301240.this.updateSeekBar();
            if (Audio301240.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio301240.this.startBlinking();
            }
            if (Audio301240.this.playlist != null && Audio301240.this.audioService != null) {
                Playlist servicePlaylist = Audio301240.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio301240.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio301240.this.playlist = servicePlaylist;
                        Audio301240.this.audioService.startIndex = 0;
                        Audio301240.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio301240.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio301240.this.audioService.setPlaylist(Audio301240.this.playlist);
                    Audio301240.this.audioService.startIndex = 0;
                    Audio301240.this.audioService.setAutoPlay(false);
                }
                // Auto play runs only after the playlist exchange, so track 0 refers to the list
                // just settled on.
                if (Audio301240.this.pendingAutoPlay) {
                    Audio301240.this.playTrack(0);
                    Audio301240.this.pendingAutoPlay = false;
                }
            }
            Audio301240.this.updateModeIndicators();
        }

        // Only the flag is cleared; the audioService reference remains until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            Audio301240.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio301240.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio301240.this.cacheServiceBound = true;
            Audio301240.this.audioCacheService.setCacheFile("Audio301240_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            Audio301240.this.cacheServiceBound = false;
            Audio301240.this.pendingCacheLoad = null;
        }
    };
    // Toggles the current time label while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // The label alternates between 0, View.VISIBLE, and 4, View.INVISIBLE, which keeps its
            // space so the layout doesn't shift.
            if (Audio301240.this.currentTimeView != null) {
                if (Audio301240.this.blinkOn) {
                    Audio301240.this.currentTimeView.setVisibility(0);
                } else {
                    Audio301240.this.currentTimeView.setVisibility(4);
                }
                Audio301240.this.blinkOn = !Audio301240.this.blinkOn;
            }
        }
    });
    /**
     * Runs once per second while playing: updates bar and label from the service position, with -1
     * shown as 0:00, and reschedules itself only while still playing, so a pause or stop ends the
     * chain. A null seekBar, as after onStop, also ends it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio301240.this.audioService != null) {
                if (Audio301240.this.seekBar != null) {
                    int position = Audio301240.this.audioService.getPosition();
                    if (position != -1) {
                        Audio301240.this.seekBar.setProgress(position);
                        Audio301240.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio301240.this.seekBar.setProgress(position);
                        Audio301240.this.setCurrentTime("0:00");
                    }
                    if (Audio301240.this.audioService.isPlaying()) {
                        Audio301240.this.seekBar.postDelayed(Audio301240.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Registered in onStart and unregistered in onStop, so it reacts only while the activity is
     * started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service holds this playlist, so playback of
            // another list leaves these controls alone.
            String intentAction = intent.getAction();
            if (Audio301240.this.isPlaylistPlaying()) {
                if ("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED".equals(intentAction)) {
                    String state = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
                    // Stopped resets the bar, shows play, stops blinking and blanks the title
                    // unless it reads no_track. Paused shows play and blinks the time. Playing
                    // restarts seek bar updates and shows pause. Preparing shows the service's
                    // now-playing text and pause with position 0:00. The list is redrawn after any
                    // state.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Stopped:
                            Audio301240.this.resetSeekBar();
                            Audio301240.this.updatePlayPauseButtons(false);
                            Audio301240.this.stopBlinking();
                            if (Audio301240.this.statusText != null && !Audio301240.this.statusText.equals(Audio301240.this.getString(R.string.no_track))) {
                                Audio301240.this.setTitle("");
                            }
                            break;
                        case Paused:
                            Audio301240.this.updatePlayPauseButtons(false);
                            Audio301240.this.startBlinking();
                            break;
                        case Playing:
                            Audio301240.this.updateSeekBar();
                            Audio301240.this.updatePlayPauseButtons(true);
                            Audio301240.this.stopBlinking();
                            break;
                        case Preparing:
                            if (Audio301240.this.audioService != null) {
                                Audio301240.this.setTitle(Audio301240.this.audioService.getNowPlayingText());
                            }
                            Audio301240.this.updatePlayPauseButtons(true);
                            Audio301240.this.stopBlinking();
                            if (Audio301240.this.seekBar != null) {
                                Audio301240.this.seekBar.setProgress(0);
                            }
                            Audio301240.this.setCurrentTime("0:00");
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = Audio301240.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    if (Audio301240.this.seekBar != null) {
                        // The position extra defaults to 0 when missing.
                        int pos = intent.getIntExtra("com.mivorio.dev710560.app784255.extra.SEEK_POSITION", 0);
                        Audio301240.this.seekBar.setProgress(pos);
                        Audio301240.this.setCurrentTime(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    String status = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track; non-empty text arriving while the service is
                    // stopped and the title is something other than no_track blanks the title
                    // instead.
                    if (status == null || status.length() == 0) {
                        status = Audio301240.this.getString(R.string.no_track);
                    } else if (Audio301240.this.audioService != null && Audio301240.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio301240.this.statusText != null && !Audio301240.this.statusText.equals(Audio301240.this.getString(R.string.no_track))) {
                        status = "";
                    }
                    Audio301240.this.setTitle(status);
                } else if (!"com.mivorio.dev710560.app784255.broadcast.TRACK_CHANGED".equals(intentAction)
                        && "com.mivorio.dev710560.app784255.broadcast.ERROR".equals(intentAction)) {
                    String message = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Audio301240.this.setTitle(message);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.mivorio.dev710560.app784255.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED adopt the manager's current playlist with the stored modes, sync it
         * to the service and refresh the list. LOADED also saves the list back and refreshes the
         * seek bar and blinking; EXPANDED skips the save, since the expand request asked for one,
         * and hides the spinner. NOT_LOADED falls back to expanding, and SAVED is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPlaying = false;
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app784255.Audio301240.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced: the new list goes to the service again
                // below when the service had no playlist or the same one as before.
                if (Audio301240.this.audioService != null && (Audio301240.this.audioService.getPlaylist() == null || Audio301240.this.audioService.getPlaylist().isSamePlaylist(Audio301240.this.playlist))) {
                    isPlaying = true;
                }
                Playlist.RepeatMode repeatMode = Audio301240.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio301240.this.getShuffleMode();
                Playlist tmp = Audio301240_PlaylistManager.getCurrentPlaylist();
                if (tmp != null) {
                    Audio301240.this.playlist = tmp;
                    Audio301240.this.playlist.repeatMode = repeatMode;
                    Audio301240.this.playlist.shuffleMode = shuffleMode;
                    Audio301240.this.applyPlaylistToService(Audio301240.this.playlist);
                    Audio301240.this.refreshAdapter();
                    Audio301240.this.updateModeIndicators();
                    // Writes the loaded list back through savePlaylist, which also makes it the
                    // manager's current playlist.
                    Audio301240.this.savePlaylist();
                    if (isPlaying) {
                        Audio301240.this.audioService.setPlaylist(Audio301240.this.playlist);
                        Audio301240.this.audioService.startIndex = 0;
                    }
                    Audio301240.this.updateSeekBar();
                    if (Audio301240.this.audioService != null && Audio301240.this.isPlaylistPlaying() && Audio301240.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio301240.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev710560.app784255.Audio301240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio301240.this.expandPlaylist();
            } else if ("com.mivorio.dev710560.app784255.Audio301240.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio301240.this.audioService != null && (Audio301240.this.audioService.getPlaylist() == null || Audio301240.this.audioService.getPlaylist().isSamePlaylist(Audio301240.this.playlist))) {
                    isPlaying = true;
                }
                Playlist.RepeatMode repeatMode2 = Audio301240.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode2 = Audio301240.this.getShuffleMode();
                Playlist tmp2 = Audio301240_PlaylistManager.getCurrentPlaylist();
                if (tmp2 != null) {
                    Audio301240.this.playlist = tmp2;
                    Audio301240.this.playlist.repeatMode = repeatMode2;
                    Audio301240.this.playlist.shuffleMode = shuffleMode2;
                    Audio301240.this.applyPlaylistToService(Audio301240.this.playlist);
                    Audio301240.this.refreshAdapter();
                    Audio301240.this.updateModeIndicators();
                    if (isPlaying) {
                        Audio301240.this.audioService.setPlaylist(Audio301240.this.playlist);
                        Audio301240.this.audioService.startIndex = 0;
                    }
                }
                Audio301240.this.hideRefreshAction();
            } else if (!"com.mivorio.dev710560.app784255.Audio301240.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app784255.Audio301240.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // Only ERROR_EXPANDING hides the spinner; other error statuses leave it as it
                    // is.
                    switch (PlaylistStatus.valueOf(statusText)) {
                        case ERROR_EXPANDING:
                            Audio301240.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
