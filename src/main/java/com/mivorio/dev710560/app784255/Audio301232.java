/*
 * Shows a fixed audio playlist, plays it through a bound AudioService and offers per-track actions
 * such as share, set as ringtone, notification or alarm sound, download, stream, pause, stop,
 * rewind and a track-info dialog. The playlist is either built at once from resource arrays in
 * onCreate or loaded and expanded in the background by Audio301232_PlaylistManager, whose results
 * come back as broadcasts to PlaylistManagerReceiver. onStart binds the playback service and
 * registers the receivers; onStop saves, unregisters and unbinds them, so service-dependent code
 * checks audioService for null. The permission flows share pendingRequestCode and
 * pendingRequestArg, the track-info dialog shares the trackInfo fields, and shuffle and repeat
 * modes live in shared preferences that loadShuffleMode and loadRepeatMode re-read on demand.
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
 * The activity is its own click listener for the transport and indicator buttons (dispatched by
 * view id in onClick) and its own row-click and row-menu listener for the PlaylistAdapter, which
 * receives this instance twice in setupPlaylistView.
 */
@SuppressWarnings("ConstantConditions")
public class Audio301232
    extends
        com.mivorio.dev710560.app784255.MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener
{
    // Listeners
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Each receiver field is created and registered in onStart only while it is null, and
     * unregistered and set back to null in onStop, so a non-null value means the receiver is
     * currently registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Handles the playback service broadcasts; it ignores every broadcast while the service is
     * playing some other playlist.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Views
    private SeekBar seekBar;
    /**
     * Cached lazily by setTitleText; playTrackAt and onStop reset it to null, and updateSeekBar
     * takes a null value as the cue to copy the service's now-playing text into the title.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Dereferenced without a null check in playTrackAt, the receivers and onClick, so it must be
     * found in onCreate before any of those run.
     */
    protected RecyclerView recyclerView;
    private View trackInfoView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;

    // Playlist and service state
    private Playlist playlist;
    /**
     * Set from the binder in playbackConnection and read everywhere else; callers check it for
     * null because it stays null until the asynchronous bind completes.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * bindRequested is set just before bindService so that onStart and playTrackAt do not bind
     * twice while the connection is pending; onStop unbinds when either flag is set and clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheServiceBound;
    /**
     * True when the track resource arrays need the playlist manager to expand them; decides
     * whether onCreate loads asynchronously, whether onRestart refreshes, and whether onStop
     * saves, and survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a request to show the refresh spinner made before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item is inflated.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; when false onCreateOptionsMenu removes it and
     * refreshItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * Last text passed to setTitleText, saved across recreation; the receivers compare it with the
     * no_track string to decide whether a stopped player clears the title.
     */
    private String statusText;
    /**
     * Together with pendingRequestArg, holds the ringtone-type request code (1 to 3) and playlist
     * position while the user passes the write-settings screen and the storage permission prompt;
     * -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * These flags gate both the matching context-menu entries in onCreateTrackMenu and the
     * handlers in onContextItemSelected, so an entry that is hidden is also ignored if its group
     * id arrives.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;

    private CacheLoader trackInfoLoader;
    /**
     * Cancelled and cleared in onStop so its result cannot touch the list after the activity
     * stops.
     */
    private CacheCheckTask cacheCheckTask;

    // Track info fields
    AudioItem pendingTrackInfoItem;
    /**
     * Running info lookup, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the info dialog is open; its OK button and cancel listener clear it, and
     * onSaveInstanceState only records the dialog scroll position when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Marked volatile since it may be read and written from the info lookup threads;
     * hasChangedHtml compares a live stream's uri against it to decide whether a new metadata
     * fetch is worthwhile.
     */
    volatile String lastBadHtml;
    /**
     * The trackInfo strings are written by showTrackInfo, read by onPrepareDialog to fill the info
     * dialog, and saved and restored with the instance state so the dialog can be rebuilt after
     * rotation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Resource id given to FallbackNames.getName when the share text would otherwise be empty.
     */
    int fallbackNameRes = -1;

    private int toolbarColor;
    private Toast toast = null;
    /**
     * Both colours are replaced by applyColorTheme in onCreate and again when the toolbar swatch
     * is ready; the indicator updates read them.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * When set, the first track is played as soon as both the playlist and the service are
     * available; onCreate clears it, and setupPlaylistView and the service connection clear it
     * after acting on it.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;
    /**
     * Created on the main thread, so runnables posted to it from the lookup callbacks run on the
     * UI thread where dialogs may be touched.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    // Request codes
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean autoPlayEnabled = true;

    /**
     * One static checker shared by all instances; isParentReachable asks it about this activity
     * with the "material" argument.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Builds "title (artist, album, year)", leaving out empty parts. For example, title "Song",
     * artist "A" and year "1999" give "Song (A, 1999)". Streams also get their uri appended.
     * Without a title only the uri is used. A non-empty title is wrapped in the listening_to
     * string; an empty one gives empty text.
     */
    private String describeTrack(AudioItem item)
    {
        StringBuilder b = new StringBuilder();
        String title = "";
        // A null item, or an item with neither title nor uri, leaves the title empty and the
        // method returns an empty string, which callers treat as a cue to use the fallback name.
        if (item != null)
        {
            String s = item.title;
            if ((s != null) && (s.length() > 0))
            {
                title = s;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean gotArtist = (artist != null) && (artist.length() > 0);
                boolean gotAlbum = (album != null) && (album.length() > 0);
                boolean gotYear = (year != null) && (year.length() > 0);
                // Separators go only between parts that are present, so artist missing, album "B"
                // and year "2001" give "(B, 2001)", and year alone gives "(2001)".
                if (gotArtist || gotAlbum || gotYear)
                {
                    title += " (";
                    if (gotArtist)
                    {
                        title += artist;
                        if (gotAlbum)
                            title += ", " + album;
                        if (gotYear)
                            title += ", " + year;
                    }
                    else if (gotAlbum)
                    {
                        title += album;
                        if (gotYear)
                            title += ", " + year;
                    }
                    else if (gotYear)
                        title += year;
                    title += ")";
                }
                // Runs after the parenthesised part, so a remote item titled "Song" with artist
                // "A" gives "Song (A) " followed by its uri.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
            }
            else
            {
                // Without a title the artist, album and year are skipped entirely and the bare uri
                // becomes the title, for local and remote items alike.
                s = item.uri;
                if ((s != null) && (s.length() > 0))
                    title = item.uri;
            }
        }
        if (title.length() > 0)
            b.append(getString(R.string.listening_to, title));
        return b.toString();
    }

    /**
     * Stores the request before checking permission because the dialog callback and
     * onRequestPermissionsResult only see the pending fields; when storage permission is already
     * granted it acts at once and clears them.
     */
    private void requestStorageForType(int requestCode, int item)
    {
        pendingRequestCode = requestCode;
        pendingRequestArg = item;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog is shown only when the system says the user declined before;
            // otherwise the system prompt is raised directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        // showPermissionDialog gives this one listener to both buttons, so the
                        // default branch is the Cancel button and clears the pending request just
                        // as the cancel listener does.
                        case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode, which matches requestCode
                                // unless another request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Audio301232.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                        default:
                            {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
            else
                ActivityCompat.requestPermissions(Audio301232.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
        else
        {
            // Maps each request code to its RingtoneManager type; an unknown code does nothing,
            // but the pending fields are still cleared below.
            switch (requestCode)
            {
            case REQUEST_SET_RINGTONE:
                setAsRingtoneAt(item, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION:
                setAsRingtoneAt(item, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM:
                setAsRingtoneAt(item, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    public class AudioCacheServiceReceiver
            extends
            BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver
            extends
            BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev710560.app784255.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder must be a ServiceBinder whose referenced service is an AudioService;
            // audioService must be assigned before updateSeekBar runs, because that method reads
            // it.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A service already paused when the activity binds makes the time label blink at once
            // rather than waiting for the next state broadcast.
            if (AudioService.PlaybackState.Paused == audioService.getState())
                startBlinking();
            Playlist p = null;
            if (null != playlist && null != audioService)
            {
                p = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this activity's playlist
                // with autoplay off, so binding never starts playback by itself.
                if (p == null || p.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(p))
                {
                    playlist = p;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(p);
                }
                // A refresh requested before the service existed can only play now, once both
                // playlist and service are known.
                if (pendingRefresh)
                {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // Indicators are redrawn from the stored preferences, not from the service, so they
            // match what the menus show.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until the activity
            // is destroyed.
            serviceBound = false;
        }
    };

    // Audio cache service
    private ServiceConnection cacheConnection =
            new ServiceConnection()
            {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service)
                {
                    audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                    cacheServiceBound = true;
                    // The service is told which cache data file belongs to this activity as soon
                    // as it connects.
                    audioCacheService.setCacheFile("Audio301232_cache.dat");
                }

                @Override
                public void onServiceDisconnected(ComponentName className)
                {
                    cacheServiceBound = false;
                    // Clearing the loader on disconnect forces a fresh one to be created against
                    // the next connection.
                    trackInfoLoader = null;
                }
            };

    /**
     * A null value counts as unchanged. In onPrepareDialog a false answer for a live stream's uri
     * skips the network fetch and shows the dialog with empty metadata.
     */
    private boolean hasChangedHtml(String html)
    {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * False when the cache service is not connected, the uri is null or empty, or no file exists
     * at the path the service reports for that uri.
     */
    private boolean isCached(String uri)
    {
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getItemPath(uri)).exists();
    }

    // Seek bar
    private void updateSeekBar()
    {
        // The view is looked up on every call because onStop clears the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // Maximum and progress both use the service's duration and position units, so
                    // seekTo can take progress values directly.
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null)
                        setTitleText(audioService.getNowPlayingText());
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none yet; the bar and label are reset
                    // to zero in that case.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1)
                        setTotalTimeText(TimeFormatter.format(total));
                    else
                        setTotalTimeText("0:00");
                    // Starts the one-second progress loop; progressUpdater reschedules itself only
                    // while the service reports playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);
                // Set the on change listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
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
                seekBar.setEnabled(false);
    }

    public class AudioServiceReceiver
            extends
            BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays another playlist, so two
            // activities sharing the service do not overwrite each other's controls.
            if (isPlayingCurrentPlaylist())
            {
                if ("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED".equals(action))
                {
                    String key = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold the name of a PlaybackState constant; valueOf
                    // throws on a missing or unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(key);
                    switch (state)
                    {
                    // Preparing a new track shows the pause button, stops the blink and resets the
                    // bar and label to zero before the duration is known.
                    case Preparing:
                        {
                            if (audioService != null)
                                setTitleText(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            showCurrentTime();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                        break;

                    // updateSeekBar reads the new duration and starts the progress loop once
                    // playback really begins.
                    case Playing:
                        {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            showCurrentTime();
                        }
                        break;

                    case Paused:
                        {
                            updatePlayPauseButtons(false);
                            startBlinking();
                        }
                        break;

                    // A stopped player clears the title unless it currently shows the no_track
                    // text, which is kept so the user still sees that nothing is loaded.
                    case Stopped:
                        {
                            resetProgress();
                            updatePlayPauseButtons(false);
                            showCurrentTime();
                            if (statusText != null)
                                if (!statusText.equals(getString(R.string.no_track)))
                                    setTitleText("");
                        }
                        break;

                    default:
                        {
                        }
                        break;
                    }
                    // Row icons depend on playback state, so every state change redraws the whole
                    // list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // Missing position extras default to zero.
                        int position = intent.getIntExtra("com.mivorio.dev710560.app784255.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string; a non-empty text arriving while
                    // stopped is blanked unless the title already shows no_track, matching the
                    // Stopped case above.
                    if (text == null || text.length() == 0)
                        text = getString(R.string.no_track);
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null)
                            if (!statusText.equals(getString(R.string.no_track)))
                                text = "";
                    }
                    setTitleText(text);
                }
                else if ("com.mivorio.dev710560.app784255.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev710560.app784255.broadcast.ERROR".equals(action))
                {
                    // Set the error message
                    String message = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.ERROR_MESSAGE");
                    // Only a non-null error message replaces the title.
                    if (message != null)
                        setTitleText(message);
                }
            }
        }
    }

    public class PlaylistManagerReceiver
            extends
            BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app784255.Audio301232.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Must be computed before the playlist field is replaced: it is true when the
                // service exists and holds either no playlist or one that is the same as the old
                // field.
                boolean useWithService = !((audioService == null) ||
                                           ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));
                // The stored modes override whatever the saved playlist carried, so preferences
                // stay the single source of truth for shuffle and repeat.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager hands results over through a static slot instead of the broadcast
                // extras; a null slot leaves the view unchanged.
                Playlist p = Audio301232_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Matches the loaded playlist to the service's current track before the list
                    // is drawn, so the highlighted row is the one playing.
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Writes the loaded playlist back through the manager, which also puts it into
                    // the manager's static slot.
                    savePlaylistToService();
                    if (useWithService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Run after the service has the new playlist so isPlayingCurrentPlaylist sees
                    // the match and enables the bar.
                    updateSeekBar();
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused))
                        startBlinking();
                }
            }
            else if ("com.mivorio.dev710560.app784255.Audio301232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing saved, or too old to use: the playlist is rebuilt from the resource
                // arrays and the result arrives as PLAYLIST_EXPANDED.
                startPlaylistExpand();
            }
            else if ("com.mivorio.dev710560.app784255.Audio301232.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean useWithService = !((audioService == null) ||
                                           ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist p = Audio301232_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (useWithService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist, so it cannot
                // stay spinning.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev710560.app784255.Audio301232.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev710560.app784255.Audio301232.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise. Only an expansion error hides the spinner here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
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

    // Hands the playlist to the audio service, keeping the track the service is on
    private void syncServicePlaylist(Playlist p)
    {
        // Without a service or a playlist nothing happens; otherwise the service always ends up
        // holding the given playlist with start index 0, unless it is found to play a different
        // playlist.
        if ((audioService != null) && (p != null))
        {
            Playlist s = audioService.getPlaylist();
            if (s != null)
            {
                // The service's playlist is compared with the field, not the parameter; callers
                // assign the field first, so both are the same object there.
                if (!s.equals(playlist))
                {
                    // A service playing some other playlist keeps it, and the method returns
                    // before handing anything over.
                    if (!s.isSamePlaylist(p))
                        return;
                    // The old index is reused when it still points at the service's current item;
                    // otherwise that item is searched for in the new playlist, by item first and
                    // then by uri, giving -1 when it is absent.
                    int index = s.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(s.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = p.indexOfItem(item);
                            if (index == -1)
                                index = p.indexOfUri(item.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index of -1 or outside the new playlist leaves its current index as
                    // loaded.
                    if (p.isValidIndex(index))
                        p.setCurrentIndex(index);
                }
                // The player state is copied whenever the service had a playlist, so row
                // indicators show playing or paused straight away.
                p.playerState = audioService.getState();
            }
            audioService.setPlaylist(p);
            audioService.startIndex = 0;
        }
    }

    private static String getEventName()
    {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to read the saved JSON file; the manager compares the file's age
     * with maxAge in milliseconds and answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301232.PlaylistManager.action.LOAD", null, this, Audio301232_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301232_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist is placed in the manager's static slot before the service starts, since the
     * SAVE action writes whatever the slot holds.
     */
    private void savePlaylistToService()
    {
        Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301232.PlaylistManager.action.SAVE", null, this, Audio301232_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301232_playlist.json");
        Audio301232_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the playlist from the resource arrays in the background: a seed playlist with this
     * activity's id, modes and owner class goes into the manager's static slot, the array ids go
     * in the intent, and the manager saves the result and broadcasts PLAYLIST_EXPANDED.
     */
    private void startPlaylistExpand()
    {
        Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301232.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio301232_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio301232/playlist_784255_710560_301232";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio301232_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID", R.array.Audio301232_track_files);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio301232_track_titles);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio301232_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio301232_track_types);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301232_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shown after the request so the spinner runs until PLAYLIST_EXPANDED or an expansion
        // error hides it.
        showRefreshAction();
    }

    private void setupPlaylistView()
    {
        if (recyclerView != null)
        {
            // The adapter is created once; later calls only swap its playlist so the scroll
            // position and row views survive a reload.
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, Audio301232.this, Audio301232.this, playlist, R.layout.audio_list_row_audio301232));
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                // Restores the scroll position that savePlaylistState stored under "listIndex",
                // defaulting to the top.
                int scroll = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(scroll);
            }
            if (pendingRefresh && (playlist != null) && (audioService != null))
            {
                Playlist s = audioService.getPlaylist();
                boolean sameAsService = playlist.isSamePlaylist(s);
                // A refresh starts the first track when the service is stopped, or paused on some
                // other playlist; a paused service on this playlist is left alone, but the request
                // is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService))
                        playTrackAt(0);
                pendingRefresh = false;
            }
        }
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        // Modes are stored by enum name in a preference file shared under the AudioActivity name;
        // the default here is OFF.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", MODE_PRIVATE);
        Playlist.RepeatMode mode = null;
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // No fully visible row gives -1, stored as 0 so the list reopens at the top.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null)
                {
                    e.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        // The player state and current index are written only when a playlist
                        // exists; commit writes synchronously before onPause returns.
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // Sameness is judged by Playlist.isSamePlaylist rather than object identity, since the
        // service may hold another instance of the same list.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The index is set first so the row highlights even without a service; nothing is sent to the
     * service unless the adapter has an item at that position and the service is known.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio301232.this, audioService.getClass());
            // The service receives the whole playlist with start index 0, and the track to play
            // travels in the TRACK_INDEX extra.
            intent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title makes the next updateSeekBar copy the new now-playing text
            // into it.
            titleView = null;
            if (!serviceBound)
            {
                bindRequested = true;
                // The play intent doubles as the bind intent, so the connection callback later
                // wires up the seek bar.
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();
        }
    }

// Options menu
    private void showRefreshAction()
    {
        // With no menu item yet the request is remembered, and onCreateOptionsMenu shows the
        // spinner once the item exists.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    private void hideRefreshAction()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        startProgressWhenReady = false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    final class CacheCheckTask
            extends
            AsyncTask
    {
        /**
         * Must be set before execute; doInBackground and onPostExecute dereference it without
         * checks.
         */
        Audio301232 activity;

        @Override
        protected Object doInBackground(Object... args)
        {
            // Reconciles the cache service's records with playback state for every playlist item
            // and returns whether any record changed, so onPostExecute can redraw the list only
            // when needed.
            boolean changed;
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                boolean deleteWatched = CacheSettings.isCachingEnabled();
                boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are matched against
                    // AudioItem.empty() instead of its current item.
                    AudioItem currentItem = (playingCurrentPlaylist ?
                            activity.audioService.getCurrentItem()
                            :
                            AudioItem.empty());
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks for cancellation before each item so onStop can end a long
                    // pass early.
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean currentTrack = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked complete is set back to incomplete unless
                                // caching is enabled and its file exists on disk.
                                if (cacheItem.complete && !(deleteWatched && activity.isCached(uri)))
                                {
                                    activity.audioCacheService.setItemComplete(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are downloaded only when auto-download is on and
                                // the item is downloadable and not a live stream.
                                if (queueDownloads && (status == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.startDownload(item.uri, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                {
                                    if (!playingCurrentPlaylist || !currentTrack)
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while it plays, depending on isStreaming, and PAUSED while paused.
                            if (playingCurrentPlaylist && currentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the complete-flag check runs.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).complete
                                    && !(deleteWatched && activity.isCached(uri)))
                            {
                                activity.audioCacheService.setItemComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
                changed = false;
            return changed;
        }

        @Override
        protected void onPostExecute(Object o)
        {
            // The result is dropped if the task was cancelled, so a stopped activity does not
            // redraw its list.
            Boolean changed = (Boolean)o;
            if (!isCancelled() && changed)
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    private boolean canWriteSettings()
    {
        // Before API 23 there is no runtime write-settings permission, so writing counts as
        // allowed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Keeps the request pending while the user visits the system write-settings screen; OK opens
     * that screen for this package, and the return lands in onActivityResult under
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings(final int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingRequestArg = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev710560.app784255"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        }
                        break;
                    default:
                        {
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                        }
                        break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                        }
                    });
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports a device
        // that cannot ring.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the settings screen resumes the pending request with the storage
        // permission step when writing is now allowed, and drops it otherwise.
        if (requestCode == REQUEST_WRITE_SETTINGS)
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingRequestArg != -1))
                    requestStorageForType(pendingRequestCode, pendingRequestArg);
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            // One Toast is created and reused, so a new message replaces the one on screen instead
            // of queueing behind it.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, persists its name under
     * "PLAYLIST_MODE" and toasts a non-empty message; menu items pass null, the indicator button
     * passes text.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist p = ((audioService != null) ? audioService.getPlaylist() : null);
        if (p != null)
        {
            p.shuffleMode = mode;
            // The service's playlist is reshuffled only when its order differs from the activity's
            // freshly shuffled one, or when the activity has no playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                if (playlist != null ? !p.hasSameOrder(playlist) : true)
                    p.shuffle();
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null)
            {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shufflevView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shufflevView != null)
            switch (mode)
            {
            // SHUFFLE only retints the current icon with the primary colour; every other mode
            // resets the icon and uses the dimmer accent colour.
            case SEQUENTIAL:
                shufflevView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shufflevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shufflevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shufflevView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shufflevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            switch (mode)
            {
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            // ONE_TRACK switches to the repeat-one icon; ALL_TRACKS keeps the plain icon but uses
            // the primary colour, so the three modes look different.
            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
    }

    /**
     * Updates the service, the playlist and the indicator, then stores the mode name under
     * "REPEAT_MODE" so loadRepeatMode returns it later.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null)
            {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener handles OK and Cancel, so callers switch on the button; back or
        // touch-outside goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void applyColorTheme(int color)
    {
        // -1 means no colour was given: the primary colour is derived from the toolbar theme's
        // text colour, and left as it was when the theme attribute resolves to 0.
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarTheme));
        }
        else
            primaryColor = color;
        // The accent starts equal to the primary and becomes the theme's secondary text colour
        // when a toolbar theme exists; indicators use it for their off state.
        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, toolbarTheme), primaryColor);
        // Change the icon tints
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(primaryColor);
        TextView trackView = (TextView)findViewById(R.id.time_current);
        if (trackView != null)
            trackView.setTextColor(primaryColor);
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(primaryColor);
    }

    private void setAsRingtoneAt(int index, int ringtoneType)
    {
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and for ringtones a telephony device; each failure shows a long toast naming the
        // problem.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                    }
                    else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    }
                    else
                    {
                        // The work is done by SetRingtoneService, which gets the item, the
                        // playlist folder and the ringtone type; its outcome is broadcast to the
                        // actions SetRingtoneReceiver is registered for.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        String s;
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            s = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            s = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            s = getString(R.string.alarm_sound);
            break;
        default:
            // Only the three RingtoneManager types used here have names; any other value throws.
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return s;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // Context menu groups
    private static final int MENU_SET_RINGTONE = 1;
    /**
     * These are context-menu group ids; each entry's item id carries the playlist position, so a
     * handler needs only the group to pick the action.
     */
    private static final int MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD = 11;
    private static final int MENU_STREAM = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_RESUME = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE_DOWNLOAD = 19;

    @Override
    public void onTrackClick(int position)
    {
        // Negative positions, which adapters give for removed rows, are ignored.
        if (position >= 0)
        {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        // Nothing is added for an invalid position. Track info is offered only when the item
        // exists, and the ringtone entry also needs a telephony device.
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled)
                if (hasTelephony())
                    menu.add(MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled)
                menu.add(MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled)
                menu.add(MENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean used;
        // The item id is the playlist position set in onCreateTrackMenu; -1 and unknown groups are
        // left to the superclass.
        int index = menuItem.getItemId();
        if (index != -1)
        {
            switch (menuItem.getGroupId())
            {
            case MENU_SET_RINGTONE:
                // Setting a sound is a chain: write-settings permission first, then storage
                // permission, then setAsRingtoneAt; each step may detour through a dialog and
                // resume from the pending fields.
                if (ringtoneEnabled)
                {
                    boolean hasSetting = canWriteSettings();
                    if (!hasSetting)
                    {
                        requestWriteSettings(REQUEST_SET_RINGTONE, index);
                    }
                    else
                        requestStorageForType(REQUEST_SET_RINGTONE, index);
                }
                break;
            case MENU_SET_NOTIFICATION_SOUND:
                if (notificationSoundEnabled)
                {
                    boolean hasSetting = canWriteSettings();
                    if (!hasSetting)
                        requestWriteSettings(REQUEST_SET_NOTIFICATION, index);
                    else
                        requestStorageForType(REQUEST_SET_NOTIFICATION, index);
                }
                break;
            case MENU_SET_ALARM:
                if (alarmSoundEnabled)
                {
                    boolean hasSetting = canWriteSettings();
                    if (!hasSetting)
                        requestWriteSettings(REQUEST_SET_ALARM, index);
                    else
                        requestStorageForType(REQUEST_SET_ALARM, index);
                }
                break;
            case MENU_SHARE:
                if (shareEnabled)
                {
                    String text;
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            text = describeTrack(item);
                            // describeTrack gives empty text for an empty title, so the fallback
                            // name is used then.
                            if (text.length() == 0)
                            {
                                String station = FallbackNames.getName(this, fallbackNameRes);
                                text = getString(R.string.listening_to, station);
                            }
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                            startActivity(intent);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case MENU_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        item.type.isLiveStream();
                        // The progress dialog's preparation in onPrepareDialog reads this field
                        // and starts the lookup.
                        pendingTrackInfoItem = item;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case MENU_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // A connected cache service downloads directly; otherwise an intent starts
                        // it with AUTOPLAY true, which the direct call mirrors with its third
                        // argument true.
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(item.uri, false, true);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case MENU_STREAM:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    // Streaming uses the same checks as downloading but passes false for autoplay.
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(item.uri, false, false);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_CANCEL_DOWNLOAD:
                // Cancelling needs a connected cache service; without one the choice is ignored.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case MENU_DELETE_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(item.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_PLAY:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_RESUME:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_PAUSE:
                // Pause, stop and rewind act on the service only when the chosen row is the
                // current track of the playlist the service is playing.
                if ((audioService != null) && (playlist != null))
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                break;
            case MENU_STOP:
                if ((audioService != null) && (playlist != null))
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        // Stop the current track
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                break;
            case MENU_REWIND:
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed;
                    // Rewinding the current track seeks to zero and resets its cache rank; any
                    // other row only has its rank reset, which needs the cache service; the list
                    // is redrawn when either happened.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemRank(playlist.getUri(index), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemRank(playlist.getUri(index), 0);
                        changed = true;
                    }
                    else
                        changed = false;
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                // Returns at once, bypassing the used = true after the switch.
                return super.onContextItemSelected(menuItem);
            }
            used = true;
        }
        else
            used = super.onContextItemSelected(menuItem);
        return used;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio301232_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio301232_activity_title);
        // The music controls are inflated from a stub; when inflation returns nothing the stub is
        // hidden.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }
        // Set listeners for the play and pause buttons.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        // Restores the track-info dialog state; restoringTrackInfo is true when a lookup was
        // pending or the dialog was open, and that shortens the playlist load below.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = (pendingTrackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status goes straight back into the title view.
            if (statusText != null)
                setTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;
        pendingRefresh = false;
        // When the manager is not already loading or expanding, an expandable playlist is loaded
        // in the background and a plain one is built here from the resource arrays; otherwise the
        // activity waits for the manager's broadcast.
        if (!Audio301232_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio301232_track_types,
                                                       R.array.Audio301232_track_files);
            if (playlistExpandable)
            {
                // The playlist manager receiver sets up the playlist view once it hears back
                needRefreshAction = true;
                // 86400000 ms is one day; while the track-info dialog is being shown or restored,
                // 0 is passed instead.
                startPlaylistLoad((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio301232/playlist_784255_710560_301232";
                expander = expander.expand(this,
                                                   R.array.Audio301232_track_files,
                                                   R.array.Audio301232_track_titles,
                                                   R.array.Audio301232_track_descriptions,
                                                   R.array.Audio301232_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                setupPlaylistView();
            }
        }
        else
        {
            // After recreation the restored flags are kept; only a fresh start recomputes them,
            // and the spinner comes back if expansion is still running.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio301232_track_types,
                                                           R.array.Audio301232_track_files);
                needRefreshAction = playlistExpandable;
            }

            // We'll wait for the receiver to hear back, and set up the playlist view
            if (Audio301232_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Makes the hardware volume keys adjust music volume while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        //Load ad.
        AdHelper.showAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdOptions.Style.DEFAULT);

        // Remember the display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // Colours come from the theme first; onToolbarSwatchReady applies them again when the
        // toolbar swatch is known.
        applyColorTheme(-1);
    }

    /**
     * Managed dialog ids: 3 is the progress dialog shown while track info is fetched, 2 the dialog
     * that shows the result.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;
    private static final int DIALOG_SHOW_TRACK_INFO = 2;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog d = null;
        switch (id)
        {
        case DIALOG_SHOW_TRACK_INFO:
            LayoutInflater li = LayoutInflater.from(this);
            // The view is kept in a field because onPrepareDialog fills it and onSaveInstanceState
            // reads its scroll position.
            trackInfoView = li.inflate(R.layout.audio_track_info, null);

            d = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        case DIALOG_GET_TRACK_INFO:
            // The progress dialog is indeterminate; cancelling it stops the lookup and removes the
            // dialog so the next request builds a fresh one.
            ProgressDialog pd = new ProgressDialog(this);
            d = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
            });
            break;
        default:
            d = super.onCreateDialog(id);
            break;
        }
        return d;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        // The share item is forced into the toolbar with its icon when shareMenuShown is set, and
        // removed otherwise.
        if (shareMenuShown)
        {
            item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured here so showRefreshAction can swap in the spinner; a spinner
        // requested earlier is applied now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Stops the blink so its runnable no longer touches views of a destroyed activity.
        if (blinkHelper != null)
        {
            blinkHelper.stop();
        }

        // Cancel the tasks
        if (trackInfoTask != null)
        {
            // Cancelling the lookup and dropping the pending item keeps late callbacks from
            // showing a dialog on a dead activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean callSuper = true;

        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            callSuper = false;
            break;

        // The share text prefers the service's now-playing text, with the uri appended for remote
        // items, then the playlist's current item via describeTrack, then the fallback name.
        case R.id.share:
            {
                String text = "";
                if ((audioService != null) && audioService.hasTrack())
                {
                    String station = audioService.getNowPlayingText();
                    if ((station != null) && (station.length() > 0))
                        if (!station.equals(getString(R.string.no_track)))
                            text = getString(R.string.listening_to, station);
                    AudioItem current = audioService.getCurrentItem();
                    if ((current != null) && current.isRemote())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += current.uri;
                    }

                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    text = describeTrack(playlist.getCurrentItem());
                if (text.length() == 0)
                {
                    String station = FallbackNames.getName(this, fallbackNameRes);
                    text = getString(R.string.listening_to, station);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                callSuper = false;
            }
            break;
        case R.id.refresh:
            {
                // The scroll position is saved first so setupPlaylistView can restore it when the
                // expanded playlist arrives.
                savePlaylistState();
                // Refresh the list
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                callSuper = false;
            }
            break;
        // The shuffle items leave callSuper true, so the superclass also receives them; the repeat
        // items are consumed only when a playlist exists.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    callSuper = false;
                }
            }
            break;
        case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    callSuper = false;
                }
            }
            break;
        case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    callSuper = false;
                }
            }
            break;
        case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                callSuper = false;
            }
            break;
        default:
            break;
        }
        return callSuper ? super.onOptionsItemSelected(item) : true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list position and player state each time the activity leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // The info dialog is filled only while showingTrackInfo is set; the view comes from
        // onCreateDialog.
        if (id == DIALOG_SHOW_TRACK_INFO)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            textView.setText(trackInfoTitle);
                        else
                            textView.setText(getString(R.string.track_has_no_title));
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View separator = trackInfoView.findViewById(R.id.artist_line);
                    View artist = trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, stream metadata, description) shows its
                    // heading, separator and text only when its text is non-empty, and hides all
                    // three otherwise.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (separator != null)
                            separator.setVisibility(View.VISIBLE);
                        if (artist != null)
                        {
                            ((TextView)artist).setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (separator != null)
                            separator.setVisibility(View.GONE);
                        if (artist != null)
                            artist.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    separator = trackInfoView.findViewById(R.id.album_line);
                    artist = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (separator != null)
                            separator.setVisibility(View.VISIBLE);
                        if (artist != null)
                        {
                            ((TextView)artist).setText(trackInfoAlbum);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (separator != null)
                            separator.setVisibility(View.GONE);
                        if (artist != null)
                            artist.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    separator = trackInfoView.findViewById(R.id.year_line);
                    artist = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (separator != null)
                            separator.setVisibility(View.VISIBLE);
                        if (artist != null)
                        {
                            ((TextView)artist).setText(trackInfoYear);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (separator != null)
                            separator.setVisibility(View.GONE);
                        if (artist != null)
                            artist.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator = trackInfoView.findViewById(R.id.shoutcast_line);
                    artist = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (separator != null)
                            separator.setVisibility(View.VISIBLE);
                        if (artist != null)
                        {
                            ((TextView)artist).setText(trackInfoShoutcast);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (separator != null)
                            separator.setVisibility(View.GONE);
                        if (artist != null)
                            artist.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    separator = trackInfoView.findViewById(R.id.description_line);
                    artist = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (separator != null)
                            separator.setVisibility(View.VISIBLE);
                        if (artist != null)
                        {
                            ((TextView)artist).setText(trackInfoDescription);
                            artist.setVisibility(View.VISIBLE);
                            // The saved scroll position is applied in a posted runnable so it runs
                            // after the dialog has laid out its text.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (separator != null)
                            separator.setVisibility(View.GONE);
                        if (artist != null)
                            artist.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO)
        {
            // Starts the lookup that fits the item: live streams fetch metadata unless
            // hasChangedHtml says the uri is unchanged, assets are read from the APK, other items
            // are read as files; the listeners then call showTrackInfo.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
                if (item.type.isLiveStream())
                {
                    if (!hasChangedHtml(item.uri))
                        showTrackInfo(item, TrackMetadata.empty());
                    else
                    {
                        pendingTrackInfoItem = item;
                        TrackInfoTask.Listener callback = new TrackMetadataListener(this, item);
                        MetadataTask task = new MetadataTask(callback);
                        trackInfoTask = task;
                        //noinspection unchecked
                        task.execute(new String[]{item.uri});
                    }
                }
                else
                {
                    pendingTrackInfoItem = item;
                    TrackInfoListener callback = new TrackInfoReadyListener(this, item);
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try
                        {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // With folder "tracks" and uri "a.mp3" the asset path is
                            // "tracks/a.mp3"; with a null or empty folder the uri is used alone.
                            String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                            //noinspection unchecked
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException e)
                        {
                            // Opening the asset failed, so the lookup is abandoned and the item is
                            // shown through a posted TrackInfoShowRunnable.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new TrackInfoShowRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;
                        //noinspection unchecked
                        task.execute(new String[]{item.uri});
                    }
                }
            else if (handler != null)
                handler.post(new TrackInfoFailedRunnable(this));
        }
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // Task and item are cleared before posting, so a cancel arriving meanwhile finds no task.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String eol = System.getProperty("line.separator");
                    // Non-empty metadata adds the stream's song title after a blank line and
                    // builds the status, listener, peak, maximum and bitrate lines; otherwise only
                    // the item's own title is shown.
                    if ((metadata != null) && (metadata != TrackMetadata.empty()))
                    {
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        StringBuilder s = new StringBuilder();
                        s.append((metadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(eol);
                        s.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(eol);
                        s.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(eol);
                        s.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(eol);
                        s.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = s.toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Emptied so onPrepareDialog hides the artist, album and year sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    hasChangedHtml(item.uri);
                }
            });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int selectedItemId;
                // Checks the submenu entry matching the stored mode each time the menu opens, so
                // it follows changes made with the indicator buttons.
                switch (loadShuffleMode())
                {
                case SEQUENTIAL:
                    selectedItemId = R.id.shuffle_mode_off;
                    break;
                default:
                    selectedItemId = R.id.shuffle_mode_on;
                    break;
                }
                item = subMenu.findItem(selectedItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int selectedItemId;
                switch (loadRepeatMode())
                {
                case OFF:
                    selectedItemId = R.id.repeat_mode_off;
                    break;
                case ALL_TRACKS:
                    selectedItemId = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    selectedItemId = R.id.repeat_mode_single;
                    break;
                default:
                    selectedItemId = R.id.repeat_mode_off;
                    break;
                }
                item = subMenu.findItem(selectedItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        boolean granted;
        switch (requestCode)
        {
        case REQUEST_SET_RINGTONE:
            // Granted means at least one result and the first result granted; a denial does
            // nothing further.
            granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (granted)
                setAsRingtoneAt(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
            break;
        case REQUEST_SET_NOTIFICATION:
            granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (granted)
                setAsRingtoneAt(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case REQUEST_SET_ALARM:
            granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (granted)
                setAsRingtoneAt(pendingRequestArg, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Pending fields are cleared after every result, including codes passed to the superclass.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Coming back to an expandable playlist rereads it: an EXPANDED status expands again, a
        // SAVED one reloads with a one-day maximum age, any other status does nothing.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio301232_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                startPlaylistExpand();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores a permission flow interrupted by recreation; -1 means none was pending.
        pendingRequestArg = savedInstanceState.getInt("PendingRequestArg", -1);
        pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Flags the retention; onPause resets the flag to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("PendingRequestArg", pendingRequestArg);
        savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
        // The pending item is written only when present, so onCreate reads null otherwise.
        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null)
                {
                    // The scroll offset is read from the live dialog view only while it is
                    // showing; otherwise the last stored value is saved.
                    trackInfoScrollY = sv.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type is refreshed from preferences every time the activity starts.
        streamType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 0; bindRequested guards against a second
        // bind while the first is pending.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev710560.app784255.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            // Registered for the five service broadcasts AudioServiceReceiver handles, each only
            // when not already registered.
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app784255.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app784255.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app784255.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.Audio301232.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app784255.Audio301232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app784255.Audio301232.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app784255.Audio301232.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app784255.Audio301232.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }
        // Usually runs before the asynchronous bind completes and so disables the bar; the
        // connection callback calls it again once the service is known.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio301232_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistToService();
        if (cacheCheckTask != null)
        {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        // A pending bind counts as bound here, so a connection still in progress is also released.
        if (serviceBound || bindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int darkColor, int contentBackgroundColor)
    {
        // -1 means no swatch colour; then the controls' background is left as it was.
        if (darkColor != -1)
        {
            toolbarColor = darkColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        // The content background colour becomes the primary colour, and -1 falls back to the theme
        // colours.
        applyColorTheme(contentBackgroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            // Play hands over the playlist and its current index, or 0 without a playlist; pause
            // and stop only send intents to a known service.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Previous and next steer the service when it plays this playlist; otherwise they
                // only move this playlist's current index and redraw the rows without playing.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the stored
                // mode.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                switch (shuffleMode)
                {
                case SEQUENTIAL:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    break;
                default:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
                // each new mode.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode)
                {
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

    private void setCurrentTimeText(String trackTime)
    {
        // The text setters find their view lazily and cache it; a null view, before the controls
        // are inflated, makes the call a no-op.
        TextView view = currentTimeView;
        if (currentTimeView == null)
        {
            currentTimeView = view = (TextView)findViewById(R.id.time_current);
        }
        if (view != null)
            view.setText(trackTime);
    }

    private void setTitleText(String trackTitle)
    {
        statusText = trackTitle;
        TextView view = titleView;
        if (view == null)
        {
            titleView = view = (TextView)findViewById(R.id.track_title);
        }
        if (view != null)
            view.setText(trackTitle);
    }

    private void setTotalTimeText(String totalTime)
    {
        TextView view = totalTimeView;
        if (totalTimeView == null)
        {
            totalTimeView = view = (TextView)findViewById(R.id.time_total);
        }
        if (view != null)
            view.setText(totalTime);
    }

    /**
     * Updates the player buttons based on the provided state.
     *
     * @param isPlaying Indicates whether a track is playing
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // A playing flag counts only when the service plays this playlist, so another list's
        // playback still shows the play button; play and pause are never visible together.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the bar and the time label to zero, finding the bar first if onStop cleared it.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Reads the service position once a second and stops rescheduling as soon as the
            // service is no longer playing.
            if (audioService != null)
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        // A -1 position is passed to the bar as is, and the label shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
        }
    };

    // Toggles the visibility of the current position while playback is paused
    private boolean blinkOn = false;
    /**
     * Each run flips the time label between visible and invisible; blinkOn starts false, so the
     * first run hides the label.
     */
    private Blinker blinkHelper = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private void startBlinking()
    {
        if (blinkHelper != null)
            blinkHelper.start();
    }

    private void showCurrentTime()
    {
        // Stops blinking and leaves the label visible; with the label not yet cached nothing
        // changes.
        if ((blinkHelper != null) && (currentTimeView != null))
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

}
