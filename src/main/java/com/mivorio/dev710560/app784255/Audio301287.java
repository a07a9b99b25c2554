/*
 * Shows a track list in a RecyclerView and drives a separately running playback service. onStart
 * binds that service and registers broadcast receivers, and onStop unbinds and unregisters them;
 * the code in between relies on `audioService`, which the connection callback fills in. The list
 * comes either straight from resource arrays or from a playlist manager service, whose result
 * arrives by broadcast, replaces `playlist`, is handed to the playback service and is rebound to
 * the adapter. Playback broadcasts drive the seek bar, time labels, title and play/pause buttons.
 * Shuffle and repeat modes are kept in shared preferences and copied into both the local and the
 * service playlist.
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

/**
 * Serves as the click listener for the control buttons and as the track click and track menu
 * listener for PlaylistAdapter; setupAdapter passes `this` for those roles when it builds the
 * adapter.
 */
public class Audio301287 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {

    /**
     * Resource selector passed to FallbackNames.getName when no label can be built for a shared
     * track, so a share always carries some text.
     */
    int fallbackNameRes = -1;

    /**
     * Ringtone request kept across asynchronous permission steps: the type is 1 for a ringtone, 2
     * for a notification sound, 3 for an alarm sound, and -1 when nothing is pending. The index is
     * the playlist position, or -1. The type also serves as the permission request code, and both
     * values are saved and restored with the instance state so a prompt survives recreation.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused by showToast, so each new message replaces the text
     * of the toast already showing.
     */
    private Toast toast = null;

    /**
     * Tint colours for the controls. applyThemeColors overwrites them when a toolbar theme or
     * swatch is available: onCreate calls it with -1 and onToolbarSwatchReady with the accent
     * swatch. primaryColor marks active controls, and accentColor marks the shuffle and repeat
     * indicators when they are off.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;

    /**
     * needRefreshAction decides whether the options menu keeps its refresh item. statusText holds
     * the title last shown; it is saved across recreation and compared with the no_track string
     * when playback stops.
     */
    private boolean needRefreshAction;
    private String statusText;

    /**
     * Assigned in onCreate. Several methods call recyclerView.getAdapter() without a null check,
     * so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list this screen shows. It is replaced when the manager broadcasts a loaded or expanded
     * list, and it is swapped for the service's own instance when the service already plays the
     * same playlist, so index changes made here are then seen by the service.
     */
    private Playlist playlist;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheLoader pendingCacheLoader;

    /**
     * serviceBound is set only in the connection callback. serviceStarted is set as soon as
     * bindService is issued. onStop unbinds when either flag is set, which covers a bind whose
     * callback has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    private boolean cacheBound;

    /**
     * Gate both the context-menu entries built in onCreateTrackMenu and their handling in
     * onContextItemSelected; only sharing is enabled by default.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;

    /**
     * needsInitialSync, when true, makes whichever comes first, setupAdapter or the service
     * connection, start track 0 and then clear the flag; onCreate sets it to false.
     * playlistExpandable means the list is built through the manager service, which decides
     * loading, saving in onStop and refreshing in onRestart.
     */
    private boolean needsInitialSync;
    private boolean playlistExpandable;

    /**
     * Flipped on every progressBlinker tick to alternate the visibility of the current time label.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the thread that created it;
     * showTrackInfo and the track-info fallbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();

    /**
     * Filled from the binder's serviceRef in the two ServiceConnection callbacks; they stay null
     * until those callbacks run, which every caller checks for.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Created and registered in onStart and unregistered and set to null in onStop; the null
     * checks in onStart stop a receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * The refresh item exists only after onCreateOptionsMenu. If a spinner is requested before
     * then, startProgressWhenReady records the request and onCreateOptionsMenu replays it; the
     * flag is also saved with the instance state.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;

    /**
     * Recorded from the default display in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Views found lazily on first use. onStop sets titleView and seekBar to null, and playTrackAt
     * sets titleView to null, so the next use looks the view up again and updateSeekBar refreshes
     * the title.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable queries
     * it.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    private static boolean firstRun = true;

    /**
     * Builds the share text as the title followed by the artist, album and year in parentheses,
     * separated by commas. For example, title "Song" with artist "A", no album and year "1999"
     * gives "Song (A, 1999)". A remote item then gets its URI appended after a space. With an
     * empty title the URI alone is used and the other fields are ignored. The result is wrapped in
     * the listening_to string; an empty result, including for a null item, returns "" so callers
     * can fall back to a default name.
     */
    private String buildTrackLabel(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // Only the first field present is appended bare; each later one gets a ", "
                // prefix. That is why the branches are nested by which field comes first rather
                // than tested one by one.
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    details += ")";
                    title = details;
                }
                // For remote items the link itself follows the label, so the recipient of a share
                // can open the stream.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    result = item.uri;
                }
            }
        }
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Records the request before anything else, because both the rationale dialog and the
     * permission callback finish asynchronously and read it back from the fields. Without storage
     * permission it either explains first or asks directly, using the type as the request code
     * that onRequestPermissionsResult maps back to a ringtone kind. With permission it applies the
     * ringtone at once and clears the pending request.
     */
    private void setRingtoneWithPermission(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The same listener handles both buttons: OK asks for the permission and Cancel
                // drops the request. Dismissing the dialog with back or outside touch calls
                // neither button, so the cancel listener clears the request as well.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending type (1, 2 or 3) doubles as the request
                                        // code, so onRequestPermissionsResult can tell which sound
                                        // kind was being set.
                                        ActivityCompat.requestPermissions(
                                                Audio301287.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the request kinds 1, 2 and 3 to the matching RingtoneManager constants; any
            // other value does nothing and only clears the pending state.
            switch (type) {
                case 1:
                    setRingtoneForType(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForType(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Reset the pending request
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing the maximum age allowed.
     * Callers pass 60*60*24*1000 = 86,400,000 ms, which is 24 hours, or 0 when onCreate is
     * restoring a track-info dialog. PlaylistManagerReceiver handles the loaded and not-loaded
     * broadcasts; on not loaded it falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301287.PlaylistManager.action.LOAD",
                null, Audio301287.this, Audio301287_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301287_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Checks cache records against the files on disk and against the current playback state, off
     * the main thread. It returns a Boolean telling whether any record changed, so onPostExecute
     * redraws the list only when needed. It reads `playlist`, `audioService` and `cacheService`
     * from the activity, and they can change while it runs.
     */
    final class CacheRefreshTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean itemsChanged = false;
            if ((playlist != null)
                    && (cacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    // When the service plays some other playlist, currentItem becomes
                    // AudioItem.empty(), and isCurrentTrack below is computed against that empty
                    // item.
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    // isCancelled is tested on each iteration so that the cancel(true) in onStop
                    // ends a long scan early.
                    for (int i = 0; (i < n) && (!isCancelled()); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.matches(currentItem);
                            if (cacheService.hasItem(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // Check if file is really in cache
                                if (cacheItem.complete) {
                                    // A record marked complete counts as cached only if caching is
                                    // enabled and the file exists at the path the service reports.
                                    // With caching disabled, every complete record is marked
                                    // incomplete.
                                    boolean hasFileCached = cacheEnabled
                                            && (cacheService != null)
                                            && (url != null) && (url.length() > 0)
                                            && (new File(cacheService.getItemPath(url)).exists());
                                    if (!hasFileCached) {
                                        // File is missing, reset state
                                        cacheService.setItemComplete(url, false);
                                        itemsChanged = true;
                                    }
                                }
                                // Start any queued items
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued records start downloading only when auto-download is on,
                                // and only for items that are downloadable and not live streams;
                                // other queued records stay queued.
                                if ((autoDownload) && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // Stop songs that aren't playing but have state != stopped
                                    if (!playingThisPlaylist || !isCurrentTrack) {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        itemsChanged = true;
                                    }
                                }
                            }
                            // Set state of current and paused song
                            if (playingThisPlaylist) {
                                if (isCurrentTrack) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                            itemsChanged = true;
                                        } else {
                                            cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                            itemsChanged = true;
                                        }
                                    } else if (audioService.isPaused()) {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                        itemsChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file-existence check runs; playback
                    // states are left untouched.
                    int n = playlist.size();
                    for (int i = 0; (i < n) && (!isCancelled()); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.hasItem(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // Check if file is really in cache
                                if (cacheItem.complete) {
                                    boolean hasFileCached = cacheEnabled
                                            && (cacheService != null)
                                            && (url != null) && (url.length() > 0)
                                            && (new File(cacheService.getItemPath(url)).exists());
                                    if (!hasFileCached) {
                                        // File is missing, reset state
                                        cacheService.setItemComplete(url, false);
                                        itemsChanged = true;
                                    }
                                }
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
        protected final void onPostExecute(Object result) {
            Boolean itemsChanged = (Boolean) result;
            if ((!isCancelled())
                    && itemsChanged
                    && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Text for the track-info dialog. showTrackInfo fills it, onPrepareDialog shows it, and it is
     * saved and restored with the instance state so the dialog can be rebuilt after rotation;
     * trackInfoScrollY is the saved scroll offset of the description.
     */
    int trackInfoScrollY;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingTrackInfoItem is the item whose info is being fetched. Context-menu group 6 sets it,
     * onPrepareDialog starts the fetch from it, and it is cleared when the result is shown or the
     * fetch is cancelled. trackInfoFetchTask is the running fetch; the progress dialog's cancel
     * and onDestroy cancel it.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoFetchTask;

    /**
     * True while the track-info dialog is open. Its OK button and its cancel clear it, and
     * onPrepareDialog fills the views only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Stream URL compared by isNewErrorHtml; a live stream whose URI equals it is shown without
     * fetching metadata. It is volatile because it may be read and written on different threads,
     * and it is saved with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Finishes a track-info fetch. The pending fields are cleared at once so a recreation does not
     * restart the fetch. The UI work is posted to `handler` so it runs on that handler's thread
     * whatever thread the caller is on. There it closes the progress dialog, fills the text fields
     * and opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTrackInfoItem = null;
        trackInfoFetchTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DLG_GETTING_TRACK_INFO);
                    // Metadata other than the empty instance adds the song title below the item
                    // title, separated by two line separators, for example "Radio X", a blank
                    // line, then "Tune". It also adds status, listener counts, peak, maximum and
                    // bitrate lines.
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are reset to empty so values from an earlier track do
                    // not reappear; onPrepareDialog hides each empty section with its heading and
                    // divider.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the local list and to the service's list, then updates the icon,
     * persists the mode and optionally shows a toast. The service list is reshuffled only when its
     * order differs from the local list, or when there is no local list. This keeps them in step
     * when both refer to the same object that was just shuffled.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String message) {
        Playlist.ShuffleMode shuffleMode = newMode;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist enclosedPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (enclosedPlaylist != null) {
            enclosedPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist != null) ? !enclosedPlaylist.hasSameOrder(playlist) : true) {
                    enclosedPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // Persisted under PREFERENCE_SETTINGS so getShuffleMode and the options menu read the same
        // value later; commit writes synchronously.
        SharedPreferences settings = getSharedPreferences(PREFERENCE_SETTINGS, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor edit = settings.edit();
            if (edit != null) {
                edit.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                edit.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE tints the current drawable with primaryColor. Any other mode restores the shuffle
     * drawable and tints it with accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in accentColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain repeat icon, both in primaryColor. Unknown values are drawn like OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike the shuffle mode, the repeat mode reaches the service through
     * audioService.setRepeatMode rather than by writing to the service's playlist. It is then
     * stored on the local list, drawn, persisted and announced.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        Playlist.RepeatMode repeatMode = newMode;
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences settings = getSharedPreferences(PREFERENCE_SETTINGS, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor edit = settings.edit();
            if (edit != null) {
                edit.putString(PREF_REPEAT_MODE, repeatMode.name());
                edit.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by `which`. Dismissing without a
     * button goes only to cancelListener, so callers must reset their state in both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is shown: pause only while the service is playing this
     * screen's playlist, and play otherwise, including while another playlist plays. Missing
     * button views are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isMatchingPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isMatchingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isMatchingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null string that differs from lastBadHtml; null gives false, which makes the
     * live-stream branch of onPrepareDialog show the info without fetching.
     */
    private boolean isNewErrorHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * Opens the system screen where the user can let this app write system settings. The answer
     * arrives in onActivityResult under REQUEST_CHANGE_WRITE_SETTINGS, which re-checks the
     * permission and continues with the stored pending type and index. Declining or cancelling
     * this dialog clears them.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings entry for this app rather
                                // than the general list.
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app784255"));
                                startActivityForResult(intent, REQUEST_CHANGE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Ignores null or empty messages, so callers can pass null to change a mode silently.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With -1 the primary colour is the text colour of the toolbar theme, if that theme attribute
     * resolves. Otherwise the given swatch is used. The accent colour starts equal to the primary
     * colour and becomes the theme's secondary text colour when the theme resolves. Both are then
     * applied to the controls that exist in the layout.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarTheme));
            }
        } else {
            primaryColor = swatchColor;
        }
        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, toolbarTheme), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    /**
     * Needs mounted external storage and a valid index. It refuses live streams, and it refuses to
     * set a ringtone on devices without a cellular radio. Otherwise it passes the item, the
     * playlist folder and the RingtoneManager type to SetRingtoneService. Each refusal shows a
     * long toast naming the sound kind through getRingtoneTypeName.
     */
    private void setRingtoneForType(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On connect it stores the service, refreshes the seek bar, and starts the blinker if playback
     * is paused. Then it reconciles playlists. A service with no list, or an empty one, receives
     * ours without autoplay. A service already playing the same playlist keeps its instance, which
     * this screen then adopts and gives to the adapter, so both share one index and state. Any
     * pending initial sync plays track 0, and the icons are redrawn from the saved modes.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist enclosedPlaylist = audioService.getPlaylist();
                if ((enclosedPlaylist == null) || (enclosedPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(enclosedPlaylist)) {
                        // Adopting the service's object means later index changes made through
                        // `playlist` happen on the same object the service plays from.
                        playlist = enclosedPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        PlaylistAdapter adapter = (recyclerAdapter != null) ? (PlaylistAdapter) recyclerAdapter : null;
                        if (adapter != null) {
                            adapter.setPlaylist(enclosedPlaylist);
                        }
                    }
                }
                if (needsInitialSync) {
                    playTrackAt(0);
                    needsInitialSync = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; `audioService` keeps its last value, so null checks
            // elsewhere do not detect the disconnect.
            serviceBound = false;
        }
    };

    /**
     * Passes this screen's cache file name to the cache service right after it connects. On
     * disconnect it drops any pending loader, since that was tied to the lost connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCacheFile("Audio301287_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingCacheLoader = null;
        }
    };

    @Override
    public void onClick(View src) {
        if (src != null) {
            int id = src.getId();
            // Play hands the whole local list to the service and starts it through startService
            // with the list's current index, or 0 without a list, and player type 0. Being started
            // as well as bound, the service can keep playing after this screen unbinds in onStop.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous and next are sent as service intents.
                // Otherwise only the local selection moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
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
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes, reading the current one from
                // preferences rather than from the list.
                Playlist.ShuffleMode oldMode = getShuffleMode();
                if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // each step with its own toast; an unknown stored value does nothing.
                Playlist.RepeatMode oldMode = getRepeatMode();
                switch (oldMode) {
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

    /**
     * Dispatches context-menu actions. The item id is the playlist index set in onCreateTrackMenu,
     * and the group id selects the action. Groups 1 to 3 set sounds: they check the write-settings
     * permission first and the storage permission second. Group 4 shares, 6 shows track info, 11
     * and 12 download with and without autoplay, 13 cancels a download, 14 and 15 play, 16 pauses,
     * 17 stops, 18 rewinds and resets the rank, and 19 deletes the cached file. Known groups
     * return true even when their conditions skip the action; unknown groups and index -1 go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String shareText = buildTrackLabel(selectedItem);
                                // An item with neither title nor URI gives an empty label, so the
                                // fallback name is shared instead.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, FallbackNames.getName(this, fallbackNameRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            // The field must be set before showDialog, because onPrepareDialog for
                            // the progress dialog reads it to start the fetch.
                            pendingTrackInfoItem = selectedItem;
                            showDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        // Only downloadable items that are not live streams are downloaded. A
                        // bound cache service is called directly; otherwise a DOWNLOAD intent
                        // starts the service with the URI. The third startDownload argument
                        // matches the AUTOPLAY extra used in the intent path: true here and false
                        // in group 12.
                        if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; there is no intent fallback as there
                    // is for downloads.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause, and stop below, act only when the index is the current track of the
                    // playlist the service is playing; any other row is ignored.
                    if ((audioService != null) && (playlist != null)) {
                        boolean isSelected = false;
                        boolean isSameSource = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSameSource)
                            isSelected = playlist.isCurrentIndex(index);
                        if (isSelected) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isSelected = false;
                        boolean isSameSource = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSameSource)
                            isSelected = playlist.isCurrentIndex(index);
                        if (isSelected) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        // For the current track in the service, the track seeks to 0 and its cache
                        // rank resets. For other rows only the rank resets, and only when the
                        // cache is bound. The list is redrawn only when something changed.
                        boolean isSelected = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        boolean canUpdateAdapter = false;
                        if (isSelected) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemRank(playlist.getUri(index), 0);
                            }
                            canUpdateAdapter = true;
                        } else if (cacheService != null) {
                            cacheService.setItemRank(playlist.getUri(index), 0);
                            canUpdateAdapter = true;
                        }

                        if (canUpdateAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Each tick flips the current time label between visible and invisible, so a paused position
     * blinks. Every place that stops it also forces the label visible, so it never stays hidden.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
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
     * Refreshes the seek bar and time label from the service position. It reschedules itself one
     * second later only while the service reports playing, so it stops after a pause or stop until
     * updateSeekBar posts it again. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the long-press menu for the row at index n. Each action uses the index as item id and
     * its action number as group id, matching onContextItemSelected. Track info is offered only
     * for a non-null item, and the ringtone entry only on devices with a cellular radio; other
     * entries follow the allowed flags.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int n) {
        if ((playlist != null) && playlist.isValidIndex(n)) {
            AudioItem item = playlist.getItem(n);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, n, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasCellularRadio())
                menu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, n, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Accepts only the three RingtoneManager types that setRingtoneForType receives; any other
     * value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String result;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Ignores every broadcast unless the service is playing this screen's playlist, so a second
     * list screen does not repaint from another list's events. STATE_CHANGED maps the state name
     * with valueOf, which throws for an unknown name and for a null one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((progressBlinker != null) && (currentTimeView != null)) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // On stop the progress resets to zero, play is shown and the blinker ends.
                        // The title is cleared unless it already reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((progressBlinker != null) && (currentTimeView != null)) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        // On pause only the buttons and the blinker change, so the position stays
                        // visible and blinks.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        // While a track prepares, the title comes from the service, pause is shown
                        // so the user can abort, and the position resets to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((progressBlinker != null) && (currentTimeView != null)) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws all rows, since each row's look depends on the
                    // player state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev710560.app784255.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.NOW_PLAYING_TEXT");
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                                (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTitleText(nowPlayingText);
                } else if (!"com.mivorio.dev710560.app784255.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev710560.app784255.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTitleText(message);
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

    /**
     * Registered in onStart for the ringtone-set and ringtone-error broadcasts.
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
     * Reacts to the manager service's playlist broadcasts. LOADED and EXPANDED install the new
     * list and carry over the persisted repeat and shuffle modes. They sync the service, rebind
     * the adapter and redraw the icons, and LOADED also saves the list. NOT_LOADED starts an
     * expansion from resources. SAVED is ignored, and ERROR hides the spinner when expanding
     * failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String status;
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app784255.Audio301287.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced, because it compares the service's list
                // with the list shown before the reload. It is true when the service has no list
                // or holds that same playlist, and only then is the service switched to the new
                // object below.
                boolean playlistSynced = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio301287_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (playlistSynced) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // After the reload the seek bar reflects the service again, and a paused track
                    // resumes blinking.
                    updateSeekBar();
                    if ((audioService != null) && (isPlayingThisPlaylist())) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app784255.Audio301287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app784255.Audio301287.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistSynced = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio301287_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistSynced) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if (!"com.mivorio.dev710560.app784255.Audio301287.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app784255.Audio301287.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name it does not know; only ERROR_EXPANDING
                    // changes anything.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a reloaded list to the service without losing its place. A service playing another
     * playlist is left alone. Otherwise the service's current index is kept if it still points at
     * the service's current item; if not, the item is looked up in the new list, first by item and
     * then by URI. For example, if index 3 no longer matches but the item is at 5, the new list's
     * index becomes 5. The player state is copied over before the list is set.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist enclosedPlaylist = audioService.getPlaylist();
            if (enclosedPlaylist != null) {
                // At both receiver call sites `playlist` already refers to loadedPlaylist, so this
                // tests whether the service's list equals the new one; if it does, the index
                // search is skipped.
                if (!enclosedPlaylist.equals(playlist)) {
                    // The service plays another playlist, leave it alone
                    if (!enclosedPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int useIndex = enclosedPlaylist.getCurrentIndex();
                    if ((useIndex == -1) || !AudioItem.areSame(enclosedPlaylist.getItem(useIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            useIndex = loadedPlaylist.indexOfItem(currentItem);
                            if (useIndex == -1)
                                useIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            useIndex = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(useIndex)) {
                        loadedPlaylist.setCurrentIndex(useIndex);
                    }
                }
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * A negative index is ignored; anything else starts that track.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Puts a playlist description with the id, modes and owner class into the manager's static
     * slot before starting EXPAND. The intent carries the resource arrays of files, titles,
     * descriptions and types, the save file name, and a save-after flag. The refresh spinner
     * appears until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301287.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio301287_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio301287/playlist_784255_710560_301287";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio301287_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID", R.array.Audio301287_track_files);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio301287_track_titles);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio301287_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio301287_track_types);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301287_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It then scrolls to the row
     * saved by saveListPosition. A pending initial sync plays track 0 when the service is stopped,
     * or paused on another playlist.
     */
    private void setupAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio301287));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt(STATE_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (needsInitialSync && (playlist != null) && (audioService != null)) {
                boolean isSameSource = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!isSameSource))) {
                    playTrackAt(0);
                }
                needsInitialSync = false;
            }
        }
    }

    /**
     * The stored preference wins. Its default is OFF's name, so when preferences exist the result
     * is never null; a stored value that is not a mode name makes valueOf throw. The list, the
     * service and OFF are consulted only when there are no preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences settings = getSharedPreferences(PREFERENCE_SETTINGS, MODE_PRIVATE);
        if (settings != null) {
            result = Playlist.RepeatMode.valueOf(settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default and the final
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences settings = getSharedPreferences(PREFERENCE_SETTINGS, MODE_PRIVATE);
        if (settings != null) {
            result = Playlist.ShuffleMode.valueOf(settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, together with the
     * player state and current index. These go into the activity's own preferences, separate from
     * the PREFERENCE_SETTINGS file that holds the modes.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(STATE_LIST_INDEX, index);
                    if (playlist != null) {
                        edit.putString(STATE_PLAYER_STATE, playlist.playerState.name());
                        edit.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the list exist and the service's list counts as the same
     * playlist under isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings check, so the answer is true; from API 23
     * the system decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) :
                true;
    }

    private boolean hasCellularRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Shows the spinner on the refresh item if the menu exists; otherwise it records the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a spinner cancelled before the menu exists does not
     * appear later.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on every call and enables it only while the service plays this
     * list. With a track loaded it sets max to the duration and fills the position and total
     * labels, using "0:00" for -1, and starts progressUpdater if playing. The listener sends user
     * drags to the service only for this list but always updates the time label.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // titleView is null after playTrackAt or onStop, and that is how a newly
                    // started track gets its title from the service here.
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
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
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar arg0) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Stores the text in statusText before drawing it, so it is saved with the instance state and
     * can be compared later even if the view is missing.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Passes the list through the manager's static setter and then starts SAVE with the file name,
     * so the list must be set before the service runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301287.PlaylistManager.action.SAVE",
                null, this, Audio301287_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301287_playlist.json");
        Audio301287_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets the list's current index, then takes the item from the adapter, so nothing plays before
     * an adapter exists or when the index has no item. The service gets the whole list and a play
     * intent with the index. If not yet bound, the same intent is used to bind, and the connection
     * callback refreshes the UI; otherwise the seek bar is refreshed at once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem current = null;
        if (adapter != null) {
            current = (AudioItem) adapter.getItem(index);
        }
        if ((current != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Returns "audio_event": the lower-cased "Audio" followed by "_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * When the user returns from the write-settings screen with the permission granted, the stored
     * ringtone request continues to the storage-permission step. Without it the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHANGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingIndex != -1)) {
                    setRingtoneWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Keys for the instance-state bundle, which carries the track-info dialog, the spinner and
     * menu flags, and the title across recreation.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_REFRESH_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * The two mode keys live in the shared PREFERENCE_SETTINGS file. The list-index, player-state
     * and current-track keys go to the activity's own preferences through getPreferences.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFERENCE_SETTINGS = "com.mivorio.dev710560.app784255.AudioActivity";
    private static final String STATE_LIST_INDEX = "listIndex";
    private static final String STATE_PLAYER_STATE = "playerState";
    private static final String STATE_CURRENT_TRACK = "currentTrack";

    /**
     * Request code for the write-settings screen, checked in onActivityResult; the storage
     * permission uses codes 1 to 3 in a separate callback.
     */
    private static final int REQUEST_CHANGE_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs built by onCreateDialog and filled by onPrepareDialog.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu opens; an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) { // Adds flag for items that represent on/off options.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                MenuItem submenuItem = submenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (submenuItem != null)
                    submenuItem.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int checkedItemId;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem submenuItem = submenu.findItem(checkedItemId);
                if (submenuItem != null)
                    submenuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows share as an always-visible action, or removes it. The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed is applied now;
     * otherwise refreshMenuItem is cleared so the spinner methods do nothing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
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
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private View trackInfoView;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio301287_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * A real toolbar swatch, anything other than -1, becomes the background of the control bar.
     * The accent swatch, possibly -1, then recolours the controls through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int accentSwatch) {
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request codes 1 to 3 are the pending sound types. A grant sets that sound for the stored
     * index; an empty result array or a denial does nothing. The pending request is cleared
     * afterwards in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForType(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForType(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForType(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the controls, restores saved state, then chooses the playlist source before the
     * volume, ad, rotation and colour setup. Restoring comes first because the track-info flags
     * decide the maximum age passed to loadPlaylist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio301287_activity_title);

        // NO_ID leaves the inflated root with the id from its own layout; if inflation returns
        // nothing, the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View view = controlsStub.inflate();
            if (view == null) {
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a track-info fetch was in progress at recreation; together with
        // showingTrackInfo it makes loadPlaylist accept only a saved list of age 0.
        boolean hasPendingTrack = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);

            pendingTrackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                hasPendingTrack = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_REFRESH_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_IS_EXPANDABLE);
        }

        needsInitialSync = false;
        // When the manager is idle, an expandable list is loaded from its saved file. A plain list
        // is built synchronously from the four resource arrays and bound right away, so it needs
        // no broadcast.
        if (!Audio301287_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio301287_track_types, R.array.Audio301287_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !hasPendingTrack) ? (60 * 60 * 24 * 1000) : 0);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio301287/playlist_784255_710560_301287";
                builder = builder.expand(this, R.array.Audio301287_track_files, R.array.Audio301287_track_titles, R.array.Audio301287_track_descriptions, R.array.Audio301287_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                setupAdapter();
            }
        } else {
            // When the manager is busy, its broadcast will deliver the list. A fresh start only
            // recomputes whether the list is expandable, and the spinner is shown if an expansion
            // is running.
            if (savedInstanceState == null) {
                playlistExpandable =
                        needRefreshAction = Playlist.isExpandable(this, R.array.Audio301287_track_types, R.array.Audio301287_track_files);
            }
            if (Audio301287_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Style.DEFAULT);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * The info dialog's view is kept in trackInfoView because onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position. Cancelling the progress dialog cancels the
     * running fetch and forgets the pending item only when a task exists.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case DLG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface d, int n) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                result = builder.create();
                break;
            case DLG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoFetchTask != null) {
                            trackInfoFetchTask.cancel(true);
                            trackInfoFetchTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                result = dialog;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * For the info dialog, each of artist, album, year, stream and description is shown with its
     * heading and divider only when its text is non-empty. A missing title shows
     * track_has_no_title. The description's scroll offset is restored in a posted runnable, after
     * the view has been laid out.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DLG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            }
        } else if (id == DLG_GETTING_TRACK_INFO) {
            // For the progress dialog the fetch is chosen by item kind. Live streams get a
            // metadata task unless their URI equals lastBadHtml, in which case the info is shown
            // with empty metadata. Assets and other files use their own info tasks, each listener
            // reporting back for this item.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                boolean isLiveStream = item.type.isLiveStream();
                if (isLiveStream) {
                    if (isNewErrorHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        MetadataTask.DownloadListener callback = new Audio301287_MetadataListener(this, item);

                        MetadataTask task = new MetadataTask(callback);
                        trackInfoFetchTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoListener callback = new Audio301287_TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoFetchTask = task;
                        try {
                            String fileName = item.uri;
                            // Asset paths are relative to the playlist folder when one is set; for
                            // example folder "music" and item "a.mp3" open "music/a.mp3".
                            if ((playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder)) {
                                fileName = playlist.folder + "/" + fileName;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoFetchTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio301287_ShowTrackRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoFetchTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No item is pending, so there is nothing to fetch and an error toast is shown.
                if (handler != null) {
                    handler.post(new Audio301287_ToastRunnable(this));
                }
            }
        }
    }

    /**
     * Handles the options menu. Repeat entries act only when a list exists, while shuffle entries
     * act but leave `result` false, so the superclass also sees them. Refresh saves the scroll
     * position before expanding again. Share prefers the service's now-playing text plus the URI
     * of a remote item; otherwise it uses the label of the list's current item, and finally the
     * fallback name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.share:
                String shareText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildTrackLabel(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, FallbackNames.getName(this, fallbackNameRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                result = true;
                break;
        }
        return (result) ? true : super.onOptionsItemSelected(item);
    }

    /**
     * The fetch task is cancelled so its callback does not reach this destroyed screen; the
     * service reference is dropped as well.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoFetchTask != null) {
            trackInfoFetchTask.cancel(true);
            trackInfoFetchTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Saves the list position on every pause, so setupAdapter can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Restores the ringtone request saved in onSaveInstanceState, so a permission answer arriving
     * after recreation still knows the type and index.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        pendingIndex = savedInstanceState.getInt("PendingIndex", -1);
        pendingType = savedInstanceState.getInt("PendingType", -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Coming back to an expandable list refreshes the ad and asks the manager again: an expanded
     * list is expanded anew, and a saved list is reloaded if under 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio301287_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(60 * 60 * 24 * 1000);
            }
        }
    }

    /**
     * The scroll offset is read from the live dialog view only while the info dialog is showing;
     * otherwise it is not stored and restores as 0. The pending request and all dialog text are
     * saved so onCreate can rebuild the dialogs.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("PendingIndex", pendingIndex);
        outState.putInt("PendingType", pendingType);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_REFRESH_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        // Binds with a START intent unless a bind is already done or pending. It registers the
        // three receivers once each, then refreshes the seek bar from whatever service state is
        // already known.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && (!serviceStarted)) {
            serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev710560.app784255.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app784255.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app784255.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app784255.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.Audio301287.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app784255.Audio301287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app784255.Audio301287.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app784255.Audio301287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app784255.Audio301287.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It cancels the
     * cache scan, stops the blinker with the label left visible, and unbinds if bound or if a bind
     * is pending. It unregisters the receivers and drops the cached title and seek bar views so
     * they are looked up again on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio301287_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (progressBlinker != null) {
            progressBlinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        if (serviceBound || serviceStarted) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }
}
