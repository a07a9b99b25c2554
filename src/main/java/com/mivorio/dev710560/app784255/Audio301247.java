/*
 * An activity that lists one fixed set of audio tracks in a RecyclerView and drives playback
 * through a bound AudioService. The playlist comes from one of two places. When the track
 * resources are expandable, Audio301247_PlaylistManager loads or rebuilds it and reports back
 * through PlaylistManagerReceiver broadcasts. Otherwise onCreate builds it directly. Either way,
 * applyPlaylist and setupList hand the list to the service and the adapter. onStart binds the
 * service and registers the receivers, and onStop saves the playlist, unbinds and unregisters, so
 * playback broadcasts only reach the screen between those two calls. Shuffle and repeat modes
 * persist in a named preferences file, while the list scroll position goes to the activity's own
 * preferences. The context menu and the options menu add sharing, a track info dialog backed by
 * background lookup tasks, and setting a track as ringtone, notification or alarm sound behind the
 * write-settings and storage permissions.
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
 * An activity for playing back a list of audio tracks.
 */
public class Audio301247 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Each of the three sound codes plays two roles: it is stored in pendingRequestCode and it is
     * passed as the runtime permission request code. checkPermissionAndSet and
     * onRequestPermissionsResult switch on the same values, so all four codes must stay distinct.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult checks for it before
     * retrying a pending sound request.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids passed to showDialog and dispatched in onCreateDialog and
     * onPrepareDialog. The progress dialog (3) is shown first, and its lookup task ends by
     * replacing it with the info dialog (2).
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    private static boolean firstRun = true;
    /**
     * One static helper shared by every instance of the activity, used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Background pass that brings the cache service's per-track records into line with the files
     * on disk and with what the playback service is doing. It returns whether any record changed,
     * and onPostExecute then refreshes the list rows. doInBackground dereferences the activity
     * field without a null check, so that field has to be assigned before execute is called.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio301247 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            // The result flag that onPostExecute reads. It becomes true as soon as any record is
            // rewritten.
            boolean changed;
            // Without a playlist or a connected cache service there is nothing to reconcile, so
            // the task reports no change.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean cacheAll = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The service's current item only counts when the service holds this same
                    // playlist. Otherwise a placeholder item is used, and the status updates
                    // further down also require samePlaylist.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // Cancellation stops the loop early. Whatever changes were already made still
                    // count toward the returned flag.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        // Update the cache status for the item. A completed item whose file is
                        // missing is marked as not complete.
                        String uri = item.uri;
                        boolean current = item.matches(currentItem);
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A record marked complete is downgraded when caching is turned off or
                            // its file is gone. For example, with caching disabled every complete
                            // record for this playlist is marked not complete, even if its file
                            // still exists.
                            if (cacheItem.complete && !(cacheEnabled && activity.isCachedFilePresent(uri))) {
                                activity.cacheService.setItemComplete(uri, false);
                                changed = true;
                            }
                            // The state is read once, before any setItemStatus call below. The
                            // branches therefore decide on the state the record had when the loop
                            // reached it.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Auto-download starts queued items, but only those that can be
                            // downloaded and are not live streams, since a live stream has no
                            // finite file.
                            if (cacheAll && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.startDownload(item.uri, false, false);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!samePlaylist || !current)) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Update the playing status if needed.
                        if (samePlaylist && current) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).complete &&
                                !(cacheEnabled && activity.isCachedFilePresent(uri))) {
                            activity.cacheService.setItemComplete(uri, false);
                            changed = true;
                        }
                    }
                }
            } else {
                changed = false;
            }

            // The raw AsyncTask type passes results as Object, so the flag is boxed here and
            // unboxed in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() { }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean)o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * @brief Gets the repeat mode preference.
     * @return The specified repeat mode, or off if no preference has been set.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Reads REPEAT_MODE from the same named preferences file that setRepeatMode writes,
        // defaulting to OFF. Enum valueOf throws IllegalArgumentException for a stored string that
        // is not a constant name. The fallback chain below applies only when no preferences object
        // was obtained.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity",
                        Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode =
                    Playlist.RepeatMode.valueOf(
                            sharedPreferences.getString(
                                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    /**
     * @brief Gets the shuffle mode preference.
     * @return The specified shuffle mode, or sequential/off if no preference has been set.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same scheme as getRepeatMode, but with the PLAYLIST_MODE key and SEQUENTIAL as the
        // default. onClick, onPrepareOptionsMenu and the playlist receiver all treat this stored
        // value as the source of truth for the shuffle state.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences =
                getSharedPreferences(
                        "com.mivorio.dev710560.app784255.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode =
                    Playlist.ShuffleMode.valueOf(
                            sharedPreferences.getString(
                                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * @brief Gets a brief piece of text that mentions the given track.
     *
     * @param item
     *             The audio item whose title is to be included in the text, if available.
     * @return The text to share.
     */
    private String getListeningToText(AudioItem item) {
        // Builds the text from the title, a parenthesized list of whichever of album, artist and
        // year are non-empty, and the uri for remote items. A null item or an item with no title
        // and no uri gives an empty string.
        String toShare = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                toShare = item.title;

                boolean hasAlbum, hasArtist, hasYear;

                if (item.album != null && item.album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }

                if (item.artist != null && item.artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }

                if (item.year != null && item.year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }

                // Parenthesize other info.
                if (hasAlbum || hasArtist || hasYear) {
                    toShare += " (";
                    if (hasAlbum) {
                        toShare += item.album;
                        if (hasArtist) {
                            toShare += ", " + item.artist;
                        }
                        if (hasYear) {
                            toShare += ", " + item.year;
                        }
                    } else if (hasArtist) {
                        toShare += item.artist;
                        if (hasYear) {
                            toShare += ", " + item.year;
                        }
                    } else if (hasYear) {
                        toShare += item.year;
                    }

                    toShare += ")";
                }

                // Only remote items append their uri, so the shared text carries a playable
                // address. A local asset's path is left out.
                if (item.isRemote()) {
                    if (toShare.length() > 0) {
                        toShare += " ";
                    }

                    toShare += item.uri;
                }
            } else {
                // Without a title, the uri stands alone and album, artist and year are ignored,
                // even when they are set.
                if (item.uri != null && item.uri.length() > 0) {
                    toShare = item.uri;
                }
            }
        }

        // A non-empty result goes through the listening_to format string; an empty one stays
        // empty.
        return toShare.length() > 0 ? getString(R.string.listening_to, toShare) : "";
    }

    /**
     * @brief The audio playback service.
     */
    private AudioService audioService;
    /**
     * @brief Receiver for playback state change broadcasts from the service.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * @brief Receiver for ringtone change broadcasts from the service.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * @brief Receiver for playlist manager broadcasts.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * @brief The cache service, if in use.
     */
    private AudioCacheService cacheService;
    /**
     * Set and cleared by cacheConnection. Nothing in this class binds cacheConnection, so the flag
     * only changes if that connection is bound elsewhere.
     */
    private boolean cacheBound;
    /**
     * @brief Whether the service is connected.
     */
    private boolean serviceConnected = false;

    /**
     * Both are created in onCreate before any playlist is attached. Several handlers call
     * recyclerView.getAdapter() without a null check and rely on this.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheLoader cacheLoader;
    /**
     * Cancelled and cleared in onStop. No new task is started on the way back in.
     */
    private CacheRefreshTask refreshTask;

    /**
     * @brief The playlist used by the activity.
     */
    private Playlist playlist;
    /**
     * True from the moment bindService is called until onStop unbinds. This covers the gap before
     * onServiceConnected and stops playTrack and onStart from binding a second time.
     */
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu and the share action. Sound entries appear only when
     * their switch is on, and ringtone also needs telephony. Nothing in this class assigns them
     * after construction.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * @brief The current time progress bar. May be null.
     */
    private SeekBar seekBar;
    /**
     * @brief The TextView for the current time in the audio.
     */
    private TextView currentTimeView;
    /**
     * The visibility the next blinker tick will apply to the current-time label. Each tick flips
     * it.
     */
    private boolean blinkVisible=false;
    /**
     * @brief Current playback status message or track name.
     */
    private String statusText;
    /**
     * @brief The TextView for the total time in the audio.
     */
    private TextView totalTimeView;
    /**
     * @brief The TextView for the current playback status message or track name.
     */
    private TextView titleView;
    /**
     * Looked up lazily with findViewById and kept afterwards. When the button is shown, only one
     * of the pair is visible at a time, as chosen by updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Index passed to FallbackNames.getName when a share would otherwise have empty text.
     */
    int fallbackIndex=-1;

    /**
     * The sound request waiting on a permission, with -1 meaning none. The pair survives the trip
     * to the system settings screen and activity recreation through onSaveInstanceState and
     * onRestoreInstanceState. Each path that finishes or declines the request resets both values
     * to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from the preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * @brief The toast shown by showToast, created the first time it is needed.
     */
    private Toast toast=null;

    /**
     * Created with the activity, so posted runnables run on the UI thread. showTrackInfo relies on
     * this to touch dialogs when a lookup task reports back.
     */
    private final Handler handler=new Handler();

    /**
     * Rotation captured in onCreate, or -1 if no default display was available.
     */
    private int displayRotation=-1;

    /**
     * @brief Helper method to return the name of a sound type when used with the global strings.
     *
     * @param type
            The sound type. One of TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     * @return
            The name of the sound type.
    */
    private String getSoundTypeName(int type) {
        // Callers only pass the three RingtoneManager constants. Any other value throws instead of
        // producing a message.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    /**
     * @brief Starts the service that sets a track of the current playlist as a sound.
     * @param trackIndex
     *              The position in the current playlist of the track whose sound should be set.
     * @param sound_type
     *                  The type of sound, one of TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private void setTrackAsSound(int trackIndex, int sound_type) {
        // The checks run in a fixed order, each ending in a toast: external storage mounted, a
        // playlist present, a valid index, not a live stream, and for ringtones a phone radio.
        // Only when all pass is SetRingtoneService started with the item, the playlist folder and
        // the sound type.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(sound_type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item=null;
            if(playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(sound_type)), Toast.LENGTH_LONG).show();
                } else if (! hasTelephony() &&
                        sound_type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_TYPE", sound_type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * @brief Refreshes the playback UI.
     */
    private void updatePlaybackUi() {
        // Looked up again on every call because onStop drops the cached SeekBar and views may have
        // been replaced. The controls are only enabled while the service is playing this
        // activity's playlist.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so progress values and seek positions
                    // share the same unit as getPosition.
                    seekBar.setMax(audioService.getDuration());

                    // titleView is null before the first lookup and after onStop or playTrack
                    // clear it. Only then is the title pulled from the service here. At other
                    // times the receiver keeps the title current.
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText()); // track title
                    }

                    int seek = audioService.getPosition();
                    // A position or duration of -1 means the service has none yet, so the labels
                    // show "0:00" rather than a formatted -1.
                    if (seek != -1) {
                        seekBar.setProgress(seek);
                        setCurrentTimeText(TimeFormatter.format(seek));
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

                    // Starts the one-second progressUpdater loop only while sound is running. A
                    // paused or preparing service gets no ticks.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on each refresh, which replaces the previous
                // one.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(
                                    SeekBar seekBar, int progress, boolean fromUser) {
                                // Programmatic setProgress calls from the updater and the receiver
                                // arrive with fromUser false and are ignored, so they never
                                // trigger a seek back into the service.
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingCurrentPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTimeText(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                // Reached only when audioService is non-null, so the play/pause pair follows the
                // service's actual state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    /**
     * @brief Sets the text of the current time TextView.
     * @param time
     *            The time to display.
     */
    private void setCurrentTimeText(String time) {
        // Lazily resolved, so the method can be called before the controls layout is wired. If the
        // view does not exist the text is dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    /**
     * @brief Sets the text of the total time TextView.
     * @param time
     *            The time to display.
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
     * startProgressWhenActionReady records a refresh spinner request made before the menu item
     * existed. needRefreshAction decides whether the refresh menu item is kept. Both are saved and
     * restored with the instance state.
     */
    private boolean startProgressWhenActionReady;
    private boolean needRefreshAction;
    /**
     * True when the track resources need Audio301247_PlaylistManager to load or expand them. It
     * gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once the service connects or setupList runs, and the
     * flag is then cleared. onCreate resets it to false.
     */
    private boolean pendingRefresh;
    private boolean retaining;
    /**
     * @brief The menu item to refresh the playlist.
     */
    private MenuItem refreshItem;

    private int toolbarColor;
    /**
     * Track info dialog state. It is written by fillTrackInfo and the dialog handlers, saved in
     * onSaveInstanceState, and read back in onCreate, so an open dialog or a running lookup
     * survives recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null only between the context menu choice
     * and the task callback or cancellation.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml against a stream uri, and saved under the "LastBad7Html" key. Being
     * volatile makes a write from another thread visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Self-scheduling tick: each run copies the service position into the bar and label, then
     * reposts itself one second later while the service reports playing. It stops on its own once
     * playback pauses or stops, or when seekBar has been cleared.
     */
    private Runnable progressUpdater =
            new Runnable() {
                @Override
                public void run() {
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

                            // Update again in one second if the player is still playing.
                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressUpdater, 1000);
                            }
                        }
                    }
                }
            };
    /**
     * Callback for service binding, passed to bindService().
     */
    private ServiceConnection playerConnection =
        new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder boundService) {
                // The binder is expected to be a ServiceBinder whose serviceRef holds the
                // AudioService. Any other binder type would fail the cast.
                audioService = (AudioService) ((ServiceBinder) boundService).serviceRef.get();
                serviceConnected = true;
                updatePlaybackUi();

                // A service that was already paused before this activity attached gets the
                // blinking time label straight away.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }

                if (playlist != null && audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    // If the service already holds this same non-empty playlist, the activity
                    // adopts the service's instance so both share one object and the rows show the
                    // service's current track. If the service holds no list or an empty one, it is
                    // given this activity's list. If it holds a different non-empty list, neither
                    // side changes.
                    if (svcPlaylist != null && svcPlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(svcPlaylist)) {
                            // Update to the service's version of the playlist.
                            playlist = svcPlaylist;
                            // startIndex 0 and auto-play off accompany each hand-over here, so
                            // attaching or syncing the list does not by itself start playback.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(svcPlaylist);
                            }
                        }
                    } else {
                        // Give the service the current playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }

                    // A refresh that asked for playback before the service connected is completed
                    // now by playing the first track.
                    if (pendingRefresh) {
                        playTrack(0);
                        pendingRefresh = false;
                    }
                }

                updateModeIndicators();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared. The audioService reference is kept until onDestroy
                // nulls it.
                serviceConnected = false;
            }
        };

    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder boundService) {
                    // On connection the service is told which cache file to use. On disconnection
                    // cacheService keeps its reference, and only the bound flag and cacheLoader
                    // are reset.
                    cacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceRef.get();
                    cacheBound = true;
                    cacheService.setCacheFile("Audio301247_cache.dat");
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    cacheBound = false;
                    cacheLoader = null;
                }
            };

    /**
     * @brief Gets the name of the event used for analytics.
     *
     * @return The name of the event used for analytics.
     */
    private static String getEventName() {
        // Always returns "audio_event": "Audio".toLowerCase() gives "audio", then "_event" is
        // appended.
        String className = "Audio".toLowerCase();
        return className + "_event";
    }

    private void applyColorTheme(int textColor) {
        // A textColor of -1 means none was supplied. The toolbar theme's color is then taken, and
        // the accent becomes a text color chosen by ThemeUtils.getTextColor for it. If the theme
        // attribute is missing, accentColor keeps its earlier value.
        if (textColor == -1) {
            // No text color was specified. Derive one from the toolbar theme instead.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getThemeColor(this, toolbarTheme);
                accentColor = ThemeUtils.getTextColor(textColor);
            }
        } else {
            accentColor = textColor;
        }

        // Fix up the other icon colors.
        inactiveColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int toolbarColor = ThemeUtils.getThemeColor(this, toolbarTheme);
            int primaryColor = ThemeUtils.getSecondaryTextColor(toolbarColor, accentColor);
            inactiveColor = primaryColor;
        }

        // Transport buttons, title and time labels take the accent. The shuffle and repeat
        // indicators take the inactive color here, and updateShuffleIndicator and
        // updateRepeatIndicator retint them by mode when they run.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Starting accent and inactive colors, used by the indicators until applyColorTheme assigns
     * the theme-derived values.
     */
    private int accentColor = -536870913;
    /**
     * @brief The color to use for the inactive shuffle and repeat controls.
     */
    private int inactiveColor = -536870913;

    /**
     * @brief Updates the title text.
     * @param title
     *             The new title text.
     */
    private void setTitleText(String title) {
        // statusText is saved with the instance state and compared against the no_track string by
        // the receiver. It is updated even when no title view exists.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * @brief Shows the play or the pause button.
     * @param playing
     *                Whether the service is playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        // The pause button appears only when the service is playing this activity's playlist.
        // Playback of some other list shows the play button here.
        if (playing && isPlayingCurrentPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @brief Whether the service is using this activity's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        // Gate used throughout the class. Service broadcasts, seeking, and prev/next commands only
        // act on the service when it holds the same playlist identity as this activity.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCachedFilePresent(String uri) {
        // True only when caching is reachable, the uri is non-empty, and a file exists at the path
        // the cache service reports for that uri.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getItemPath(uri)).exists();
    }

    private boolean isNewHtml(String source) {
        // True for any non-null source that differs from lastBadHtml. While lastBadHtml is null,
        // every non-null uri counts as new.
        return source != null && !source.equals(lastBadHtml);
    }

    private void startBlinking() {
        // Blinker runs the visibility-flipping runnable declared further down.
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Besides stopping the blinker, the label is forced visible, because the last tick may
        // have left it invisible. Nothing happens if the label has not been looked up yet.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // Resolves the bar only when it is not cached, then rewinds both the bar and the
        // current-time label to zero.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        // Both modes come from the preferences file, so the indicators show the persisted choice
        // rather than the playlist's fields.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * @brief Updates the shuffle mode indicator to match the current settings.
     * @param shuffleMode
     *                    The shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SEQUENTIAL and any unexpected value restore the plain shuffle icon with the inactive
            // tint. SHUFFLE keeps the current drawable and tints it with the accent.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources()
                                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources()
                                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * @brief Sets the shuffle mode and updates the UI.
     * @param shuffleMode
     *                    The shuffle mode.
     * @param message
     *                the message to show in a toast when the shuffle mode changes
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The local list is reshuffled each time shuffle is turned on. Turning it off only changes
        // the mode field, without restoring any earlier order.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        // The service's copy is shuffled only when there is no local list or hasSameOrder says its
        // order differs from the local one. When both sides share one Playlist object, as after
        // onServiceConnected adopts the service's list, it is not shuffled a second time.
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !svcPlaylist.hasSameOrder(playlist)) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences sharedPreferences =
                getSharedPreferences(
                        "com.mivorio.dev710560.app784255.AudioActivity", Context.MODE_PRIVATE);
        // commit writes synchronously, so an immediate getShuffleMode call, for example from
        // onPrepareOptionsMenu, reads the new value.
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Toolbar clicks pass a message and get a toast. Menu selections pass null and change the
        // mode silently.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * @brief Updates the repeat mode indicator to match the current settings.
     * @param repeatMode
     *                    The repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // OFF and unexpected values show the plain repeat icon muted. ONE_TRACK switches to
            // the repeat-one icon and ALL_TRACKS to the plain icon, both tinted with the accent.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources()
                                    .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources()
                                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(primaryColor);
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources()
                                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * @brief Sets the repeat mode and updates the UI.
     * @param repeatMode
     *                    The repeat mode.
     * @param message
     *                 the message to show in a toast when the repeat mode changes
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service is told first, then the local playlist and the indicator are updated, and
        // the choice is persisted under REPEAT_MODE, the key getRepeatMode reads.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPreferences =
                getSharedPreferences(
                        "com.mivorio.dev710560.app784255.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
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
     * Shows a message in a single reused toast.
     *
     * @param message
     *                the message to show.
     */
    private void showToast(String message) {
        // One Toast instance is reused, so quick repeated taps replace its text instead of
        // queueing several toasts.
        if (message != null && message.length() > 0 ) {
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
     * Receiver for audio service messages.
     *
     * Updates the playback controls and the now-playing text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react to the service while it plays this activity's playlist.
            if (! isPlayingCurrentPlaylist()) {
                return;
            }

            if("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum constant name. A null or unknown string makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops any blinking, and
                    // zeroes the position before the new track's duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText()); // track title
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // On stop the controls reset. The title is blanked unless it already reads
                    // no_track, which keeps that placeholder visible.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Change the title back to blank unless it shows No Track.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTitleText(""); // track title
                        }
                        break;
                    // Playing goes through the full refresh, which also sets the bar range and
                    // restarts the one-second progress ticks.
                    case Playing:
                        updatePlaybackUi();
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
                // After any state change every row is redrawn so per-track play indicators match.
                // recyclerView is assumed to exist here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED".equals(action)) {
                // If there is a progress bar, update it.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra(
                            "com.mivorio.dev710560.app784255.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.NOW_PLAYING_TEXT");
                // Empty text is shown as the no_track string. Non-empty text is replaced by a
                // blank title while the service is stopped and the label does not already show
                // no_track, the same rule as in the Stopped case.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                // Update the display.
                setTitleText(text);
            } else if (!"com.mivorio.dev710560.app784255.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev710560.app784255.broadcast.ERROR".equals(action)) {
                // Update the display.
                String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }
    /**
     * Receiver for broadcasts from the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app784255.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receiver for broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver for playlist manager broadcast messages.
     *
     * This object is notified when the status of the manager changes.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app784255.Audio301247.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The flag only decides whether the loaded list is handed to the service. No play
                // command is sent here. It is computed against the current playlist field before
                // that field is replaced, so this check has to stay ahead of the assignment below.
                boolean startPlaying = false;
                // Hand the new list to the service if it has no playlist or the same one.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist)) {
                        startPlaying = true;
                    }
                }
                // Modes are read from preferences and overwrite whatever the loaded file carried,
                // so the user's latest choice wins over the saved playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio301247_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Apply the modes from the user preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The field has already been replaced, so inside applyPlaylist this.playlist
                    // and the argument are the same incoming list.
                    applyPlaylist(playlist);
                    setupList();
                    updateModeIndicators();
                    // A freshly loaded list is saved again right away. The expansion branch skips
                    // this because its request asks the manager to save after expanding.
                    savePlaylist();
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev710560.app784255.Audio301247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is rebuilt from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app784255.Audio301247.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean startPlaying = false;
                // Hand the new list to the service if it has no playlist or the same one.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist)) {
                        startPlaying = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio301247_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Apply the modes from the user preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    setupList();
                    updateModeIndicators();

                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spinner stops whether or not a playlist was delivered.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev710560.app784255.Audio301247.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app784255.Audio301247.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Status strings must name a PlaylistStatus constant, or valueOf throws. Only
                    // ERROR_EXPANDING has an effect, which is to stop the spinner started by
                    // expandPlaylist.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Each run flips the current-time label between visible and invisible. The Blinker object
     * decides when runs happen, and startBlinking and stopBlinking control it.
     */
    private Blinker blinker = new Blinker(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = ! blinkVisible;
                    }
                }
            }
    );

    /**
     * @brief Gives the (new) playlist to the service, keeping the current track where possible.
     *
     * @param playlist
     *            The (new) playlist.
     */
    private void applyPlaylist(Playlist playlist) {
        // Nothing happens without a service or an incoming list. If the service has no playlist,
        // the list is simply handed over.
        if (audioService != null && playlist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                // When the service already holds an equal list, the index search is skipped. When
                // it holds an unrelated list, the method returns without replacing it, so the
                // service keeps playing that list.
                if (! svcPlaylist.equals((Object)this.playlist)) {
                    if (! svcPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Find the current track in the incoming list.
                    int hint = svcPlaylist.getCurrentIndex();
                    if (hint == -1 ||
                            ! AudioItem.areSame(
                                    svcPlaylist.getItem(hint),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            hint = playlist.indexOfItem(currentItem);
                            if (hint == -1) {
                                // The item has moved. Search for it using its uri.
                                hint =
                                        playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            hint = -1;
                        }
                    }

                    // A hint of -1 or one outside the incoming list leaves that list's current
                    // index unchanged.
                    if (playlist.isValidIndex(hint)) {
                        playlist.setCurrentIndex(hint);
                    }
                }

                // Match the playlist's playback state to the one in the service.
                playlist.playerState = audioService.getState();
            }
            // After the hand-over, startIndex is reset to 0, as every other hand-over in the class
            // also does.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    private void setupList() {
        if (recyclerView != null) {
            // The adapter is created once, with this activity as context, click listener and menu
            // listener. Later calls only swap its playlist, so scroll state and view holders are
            // kept.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio301247));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Set the previous scroll position.
            SharedPreferences sharedPreferences =
                    getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                int listIndex = sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // The deferred playback request plays the first track only when the service is
                // idle, or paused on a different list. A pause on this same list is left alone,
                // and the flag is cleared in every case.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * @brief Plays the track at the given position of the playlist.
     */
    private void playTrack(int position) {
        // The local list moves to the position even if playback cannot start, so the rows still
        // highlight the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback needs both an adapter item at the position and a connected service. Otherwise
        // only the local index changes.
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes the next updatePlaybackUi call read the title from the
            // service again.
            titleView = null;
            // If the service is not connected yet, the same play intent is used to bind. The UI
            // then refreshes from onServiceConnected instead of here.
            if (!serviceConnected) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * @brief Saves the list position and the playlist state in the preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved. When no row is fully visible the method gets
            // -1, which is saved as 0 so setupList scrolls to the top.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The playlist's player state and current index are stored alongside the
                        // scroll position in the same commit.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The {@code Activity} onCreate handler.
     * @param savedInstanceState
     *      The Android {@code Bundle} used to hold the state of the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio301247_activity_title);
        // The controls layout is inflated into the stub before any control is looked up. The stub
        // is hidden if inflation yields no view.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if(view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Hook up the buttons.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView=(RecyclerView)findViewById(R.id.recycler);
        // A fixed-size RecyclerView skips relayout when adapter contents change, which suits the
        // frequent notifyDataSetChanged calls made elsewhere.
        recyclerView.setHasFixedSize(true);
        layoutManager=new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // Restore instance state.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Key names must match those written in onSaveInstanceState exactly, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A dialog that was open, or a lookup that was in progress, means track info is being
            // restored. That choice selects the max age of 0 for the playlist load below.
            restoringTrackInfo = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        pendingRefresh = false;
        // When the manager is idle, an expandable list is requested from it. A non-expandable list
        // is built here directly from the resource arrays with the persisted modes, and setupList
        // attaches it immediately.
        if (! Audio301247_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio301247_track_types,
                    R.array.Audio301247_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Start the service to load the saved file and retrieve the desired track list if
                // needed.
                long maxAgeMillis = (!showingTrackInfo && !restoringTrackInfo) ? 24 * 60 * 60 * 1000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // Create the playlist manually, since the service won't.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio301247/playlist_784255_710560_301247";
                expander = expander.expand(this,
                        R.array.Audio301247_track_files,
                        R.array.Audio301247_track_titles,
                        R.array.Audio301247_track_descriptions,
                        R.array.Audio301247_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                setupList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio301247_track_types, R.array.Audio301247_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio301247_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.showAd(this, adLayout, AdOptions.Style.DEFAULT);

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyColorTheme to derive colors from the toolbar theme. onToolbarSwatchReady
        // later applies the real swatch colors.
        applyColorTheme(-1);
    }
    private void startRefreshAnimation() {
        // Without the menu item the request is remembered, and onCreateOptionsMenu starts the
        // spinner when it creates the item.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }
    private void stopRefreshAnimation() {
        // Clears the pending flag too, so a stopped refresh is not restarted by a later menu
        // creation.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenActionReady = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the system write-settings screen. If access was granted and a request is
        // pending, it continues through the storage permission step. If not, the pending request
        // is dropped.
        if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // The user had to grant permission to write system settings first, so try to
                    // set the sound again.
                    checkPermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        // The base class calls this to inflate the layout. onCreate's findViewById calls depend on
        // it having run during super.onCreate.
        setContentView(R.layout.audio_main);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio301247_activity_title);
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activities come from a string array resource. The shared static helper
        // answers whether a parent is reachable.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                // Play hands the local list to the service and starts at the list's current index,
                // or 0 with no list. The service switches to this list even if it was playing
                // another.
                if (audioService != null) {
                    final Playlist serviceList = playlist;
                    audioService.setPlaylist(serviceList);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (serviceList != null) {
                        trackIndex = serviceList.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Prev and next are sent to the service only when it plays this list. Otherwise
                // they move just the local selection and redraw the rows, with no playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                // Shuffle toggles between its two modes based on the persisted value.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new
                // mode each time.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
    public void onTrackClick(int position) {
        // Negative positions are ignored, such as the -1 a RecyclerView reports for a row with no
        // adapter position.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // The menu item id carries the track position and the group id carries the action.
        // onContextItemSelected decodes both, and the add order here sets the order shown.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio. The notification, alarm and share
            // entries only need their switches.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(
                        2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(
                        3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The position comes back from the item id. An id of -1 means the item did not come from
        // the track menu, so it goes to the base class.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Setting any sound first needs write-settings access. Without it the
                        // dialog records the pending request and sends the user to the system
                        // screen.
                        if (canWriteSettings()) {
                            checkPermissionAndSet(REQUEST_CODE_SET_RINGTONE, position);
                        } else {
                            showWriteSettingsDialog(REQUEST_CODE_SET_RINGTONE, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(
                                    REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
                        } else {
                            showWriteSettingsDialog(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(
                                    REQUEST_CODE_SET_ALARM_SOUND, position);
                        } else {
                            showWriteSettingsDialog(
                                    REQUEST_CODE_SET_ALARM_SOUND, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        final Intent intent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String toShare = getListeningToText(audioItem);
                                // An empty share text, for an item with no title and no uri, falls
                                // back to a name from FallbackNames.
                                if (toShare.length() == 0) {
                                    String fallbackName = FallbackNames.getName(this, fallbackIndex);
                                    toShare = getString(R.string.listening_to, fallbackName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, toShare);
                            } else {
                                intent = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only the item is recorded here. Showing the progress dialog triggers
                // onPrepareDialog, which starts the lookup for trackInfoItem.
                case 6: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    }
                    break;
                // Groups 11 and 12 both download a finite, downloadable track. They differ only in
                // the auto-play flag, true for 11 and false for 12. The download goes through the
                // bound cache service when connected and through a DOWNLOAD intent otherwise.
                case 11:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Play track.
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    // Play track.
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause the track if it is the current one.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(
                                    audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Stop the track if it is the current one.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(
                                    audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Rewind the track.
                    if (audioService != null && playlist != null) {
                        boolean notify = false;
                        // Rewind seeks the current track to 0 and resets its cache rank. For any
                        // other row only the rank is reset, and only when the cache service is
                        // connected.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemRank(playlist.getUri(position), 0);
                            }
                            notify = true;
                        } else if (cacheService != null) {
                            cacheService.setItemRank(playlist.getUri(position), 0);
                            notify = true;
                        }
                        if (notify) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The cached file is deleted through the bound service when available,
                            // otherwise through a DELETE intent to the cache service.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", audioItem.uri);
                                startService(intent);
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

    /**
     * @brief Fills the track info fields from the item and the stream metadata.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Metadata is compared with TrackMetadata.empty() by reference, so only that exact
        // instance counts as empty. Stream metadata adds the current song under the title,
        // separated by two line breaks; "Radio" with song "Tune" becomes "Radio", a blank line,
        // then "Tune". It also adds a block with online status, listener counts and bitrate.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared, so their sections stay hidden. The
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * @brief Closes the progress dialog and shows the track info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The task references are cleared at once. The dialog work is posted to the UI-thread
        // handler, because the listener that calls this may not be on the UI thread.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next lookup
                    // builds a fresh one. The scroll position resets to the top for the new info.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title falls back to track_has_no_title. Each later section (artist,
                    // album, year, stream status, description) shows its heading, divider and text
                    // only when its string is non-empty.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the position of the scrollable area.
                            scrollView.post(new Runnable() {
                                @Override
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Launch the track info task.
            final AudioItem audioItem = trackInfoItem;

            if (audioItem != null) {
                // Live streams fetch stream metadata only for a uri isNewHtml accepts. For other
                // streams the info dialog opens right away with empty metadata.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        TrackInfoTask.Listener listener = new Audio301247_MetadataListener(this, audioItem);
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    TrackInfoListener listener = new Audio301247_TrackInfoListener(this, audioItem);
                    // Bundled assets are read through a file descriptor, other tracks by uri. For
                    // assets, the uri is placed under the playlist folder: folder "music" and uri
                    // "a.mp3" give "music/a.mp3". A null or empty folder leaves the uri unchanged.
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            // Determine the file path for the asset.
                            String path = audioItem.uri;
                            String prefix = playlist != null ? playlist.folder : null;
                            if (prefix != null && ! "".equals(prefix)) {
                                path = prefix + "/" + path;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio301247_ShowTrackRunnable(this, audioItem));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no item to look up, a toast runnable is posted instead.
                if (handler != null) {
                    handler.post(new Audio301247_ToastRunnable(this));
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        if (id == DIALOG_TRACK_INFO) {
            LayoutInflater factory = LayoutInflater.from(this);
            // The view is inflated once and kept in trackInfoView. onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll offset. Both OK and cancel clear
            // showingTrackInfo so a recreation does not reopen the dialog.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

            dialog = builder
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
        } else if (id==DIALOG_TRACK_INFO_PROGRESS) {
            // The progress dialog is shown while the track info is retrieved.
            ProgressDialog bar = new ProgressDialog(this);
            dialog = bar;
            bar.setMessage(getString(R.string.getting_track_info));
            bar.setIndeterminate(true);
            // Cancelling the progress dialog stops the task with interruption, clears the lookup
            // state and removes the dialog. A cancelled task then never reaches showTrackInfo.
            bar.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog1) {
                    // Cancel the task.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
            });
        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is forced onto the toolbar with its icon.
        // Otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            // Show the share item.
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

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed starts now that the item is available.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The blinker and any running lookup are stopped so nothing calls back into a destroyed
        // activity. The service reference is dropped last.
        if (blinker != null) {
            blinker.stop();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh the playlist.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String toShare = "";
                // While the service has a track, its now-playing text is shared unless it is the
                // no_track placeholder, followed by the uri of a remote current item. Without a
                // service track, the local current item is described by getListeningToText. Empty
                // results use the fallback name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText(); // track title
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        toShare = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (toShare.length() > 0) {
                            toShare += " ";
                        }
                        toShare += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    toShare = getListeningToText(playlist.getCurrentItem());
                }

                if (toShare.length() == 0) {
                    String fallbackName = FallbackNames.getName(this, fallbackIndex);
                    toShare = getString(R.string.listening_to, fallbackName);
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, toShare); // share the text.
                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices from the menu apply only when a playlist exists. Otherwise the
                // item falls through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio items are checked from the persisted modes each time the menu opens, so they
        // match changes made with the toolbar indicators.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        menuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        menuItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        menuItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        menuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playlist state are written on each pause, so they survive even
        // if the process is killed afterwards.
        saveListPosition();
        retaining = false;
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists the manager's last recorded status decides what happens on return.
        // An expanded list is expanded again, and a saved one is reloaded with a one-day max age
        // (86,400,000 ms).
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus loadStatus = Audio301247_PlaylistManager.readStatus(this);

            if (loadStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (loadStatus == PlaylistStatus.SAVED) {
                // Reload the playlist if it is a day old.
                long maxAgeMillis = 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // -1 means no pending request, matching the reset value used everywhere else.
        pendingRequestCode = bundle.getInt("PendingRequestCode", -1);
        pendingTrackIndex = bundle.getInt("PendingTrackIndex", -1);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending sound request is saved so the permission flow can finish after recreation.
        // The remaining keys mirror the reads in onCreate.
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);

        // Save steady state data.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // last stored value stays and is not written.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override
    protected void onStart() {
        super.onStart();

        // Get the player type preference, in case it changed.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only once per start. bindRequested blocks a second bind while the first is still
        // connecting, and onStop clears both flags.
        if (! serviceConnected && ! bindRequested) {
            bindRequested = true;
            // Bind to the player service.
            Intent intent = new Intent("com.mivorio.dev710560.app784255.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent. onStop unregisters and nulls
        // all three, so they pair up across start and stop.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app784255.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app784255.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev710560.app784255.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev710560.app784255.Audio301247.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app784255.Audio301247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app784255.Audio301247.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev710560.app784255.Audio301247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev710560.app784255.Audio301247.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Brings the controls up to date with a service that may have been bound earlier and kept
        // playing while the activity was stopped.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, so a
        // save cannot overlap a running manager job.
        if (playlistExpandable) {
            if (! Audio301247_PlaylistManager.isSavingOrExpanding(this)) {
                // Save the playlist in case something changed.
                savePlaylist();
            }
        }

        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }
        // Unbind from the service and unregister the broadcast receivers.
        if (serviceConnected || bindRequested) {
            unbindService(playerConnection);
            serviceConnected = false;
            bindRequested = false;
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

        // The views may be replaced by the time the Activity is started again, so drop them.
        titleView = null;
        seekBar = null;

        // A stopped activity shows no spinner. A refresh still running restarts it in onCreate
        // through isExpanding if the activity is recreated.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color, so only the text colors are reapplied. A real color also
        // paints the controls bar background.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager is treated as a phone. PHONE_TYPE_NONE, as on devices without
        // a cellular radio, reports no telephony.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    private boolean canWriteSettings() {
        // Before API 23 (Android M) no special access is needed, so the answer is true. From M on,
        // Settings.System.canWrite decides.
        boolean canWrite=true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    private void checkPermissionAndSet(int ringtoneRequested, int trackIndex) {
        // The request is recorded before anything else, because the permission callbacks and the
        // rationale dialog read it back.
        pendingRequestCode=ringtoneRequested;
        pendingTrackIndex=trackIndex;
        // Without the external storage permission the system is asked for it, after an explanation
        // dialog when the platform says one is due. The sound code doubles as the request code, so
        // onRequestPermissionsResult knows which sound to set.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio301247.this,
                                                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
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
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneRequested);
            }
        } else {
            // With the permission already granted, the sound is set at once and the pending
            // request is cleared.
            switch (ringtoneRequested) {
                case REQUEST_CODE_SET_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                    setTrackAsSound(
                            trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM_SOUND:
                    setTrackAsSound(
                            trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Clear the pending request code since it has been completed.
            pendingRequestCode=-1;
            pendingTrackIndex=-1;
        }
    }

    private void showWriteSettingsDialog(int ringtoneRequested, int trackIndex) {
        pendingRequestCode=ringtoneRequested;
        pendingTrackIndex=trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK opens the system write-settings page for this app's package.
                                // The result returns to onActivityResult under
                                // REQUEST_CODE_MANAGE_WRITE_SETTINGS. Cancel or back clears the
                                // pending request.
                                Intent intent =
                                        new Intent(
                                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev710560.app784255"));
                                startActivityForResult(
                                        intent,
                                        REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode=-1;
                                pendingTrackIndex=-1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode=-1;
                        pendingTrackIndex=-1;
                    }
                });
    }

    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument.
        // Back or an outside tap goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_SET_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_SET_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared after any result, granted or not, including codes passed
        // on to the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301247.PlaylistManager.action.SAVE", null, this, Audio301247_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301247_playlist.json");

        // The playlist reaches the manager through the static setCurrentPlaylist rather than the
        // intent. The intent carries only the action and the target file name.
        Audio301247_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved file, passing the allowed age in milliseconds.
     * PlaylistManagerReceiver handles the loaded and not-loaded broadcasts that follow.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301247.PlaylistManager.action.LOAD", null, this, Audio301247_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301247_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301247.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio301247_PlaylistManager.class);

        // A new playlist is built here with the fixed id, automatic expansion and the persisted
        // modes, then published as the manager's current playlist. The resource array ids sent
        // with the intent describe the tracks to expand.
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.id = "Audio301247/playlist_784255_710560_301247";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio301247_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID", R.array.Audio301247_track_files);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio301247_track_titles);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio301247_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio301247_track_types);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301247_playlist.json");
        // Saving after expansion is requested here, which is why the PLAYLIST_EXPANDED branch of
        // the receiver does not save again.
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stops when the receiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status,
        // and also in onStop.
        startRefreshAnimation();
    }
}
