/*
 * Shows a playlist of audio tracks in a RecyclerView and controls their playback through a bound
 * AudioService. When the playlist is not expandable, onCreate builds it straight from resource
 * arrays. Otherwise Audio301305_PlaylistManager loads, expands and saves it, and its results
 * arrive through PlaylistManagerReceiver and replace the shared playlist field. onStart binds the
 * service and registers the broadcast receivers; onStop saves the playlist, unbinds and
 * unregisters them, so service updates reach the screen only between those two calls. Shuffle and
 * repeat modes live in shared preferences and are pushed to both the local playlist and the
 * service's playlist, while long-pressing a track offers info, sharing and setting it as a phone
 * sound behind permission steps.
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

/**
 * The class is its own click listener for the transport buttons and also receives the adapter's
 * track click and track context menu callbacks, because refreshList passes this activity to the
 * PlaylistAdapter constructor for those roles.
 */
@SuppressWarnings( { "StringBufferReplaceableByString", "UnusedParameters" })
public class Audio301305 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
	// Resource id handed to FallbackNames.getName when a share text comes out empty; nothing in
	// this class changes it from -1.
	int fallbackTitleRes = -1;

	private static boolean sFirstRun = true;
	// Static, so one checker is shared by every instance of this activity; isParentReachable asks
	// it with the "material" key.
	private static ParentChecker parentChecker = new ParentChecker();

	// Sound type waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, and -1 when
	// nothing is pending. It is saved and restored across recreation so the flow can finish after
	// returning from the settings screen.
	private int pendingSoundType = -1;
	// Playlist position whose sound is waiting on the same permission step as pendingSoundType;
	// both are reset to -1 together once the request finishes or is refused.
	private int pendingTrackIndex = -1;

	// Refreshed from PodcastPreferences in every onStart.
	private PlayerType streamType = PlayerType.STREAM;
	// Last text passed to setTrackTitle. It is saved in the instance state so onCreate can show it
	// again, and it is compared with the no_track string when deciding whether a stopped player
	// should blank the title.
	private String statusText;
	private int toolbarColor;
	// Starting tint for controls, kept until applyThemeColors derives a colour from the theme or
	// from the toolbar swatch.
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	// Each of these three receivers is non-null exactly while it is registered: onStart creates
	// and registers it, onStop unregisters it and clears the field.
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	// Cancelled and cleared in onStop so its background pass stops with the screen.
	private CacheSyncTask cacheTask;

	// Content view of the track info dialog (dialog id 2), inflated in onCreateDialog and read by
	// onPrepareDialog and by onSaveInstanceState for its scroll position.
	private View trackInfoView;
	// Vertical scroll of the track info description, restored after the dialog is laid out;
	// showTrackInfoDialog resets it to 0 for each new lookup.
	int trackInfoScrollY;
	// The trackInfo strings are written by setTrackInfo, rendered by onPrepareDialog and carried
	// through the instance state; an empty or null string hides that section of the dialog.
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// Track whose info is being looked up while the progress dialog (id 3) is up. It is parcelled
	// into the saved state, and a non-null value makes onCreate load the playlist with no maximum
	// age.
	AudioItem pendingItem;
	// The running lookup task, cancelled when the progress dialog is cancelled or the activity is
	// destroyed.
	TrackInfoTask pendingTask;
	// Compared with a live stream's uri by isNewHtml. When the two match, onPrepareDialog skips
	// the metadata fetch and shows the dialog with empty metadata.
	volatile String lastBadHtml;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Refresh action in the options menu; it is null when the menu has not been created yet or
	// when the refresh action was removed from it.
	private MenuItem refreshMenuItem;
	// Set when a refresh spinner was asked for before the menu existed, so onCreateOptionsMenu can
	// start it once refreshMenuItem is found.
	private boolean startProgressWhenReady;
	// Decides whether onCreateOptionsMenu keeps the refresh action; it follows playlistExpandable
	// and is kept across recreation.
	private boolean needRefreshAction;
	// When true, onServiceConnected and refreshList start track 0 and then clear it; onCreate
	// resets it to false.
	private boolean pendingRefresh;
	// True while the track info dialog is on screen; cleared by that dialog's OK button and by
	// cancelling it.
	boolean showingTrackInfo;
	// Set when the activity hands over a configuration-change instance and cleared again in
	// onPause.
	private boolean retainingInstance;
	// True when the track arrays can be expanded, which routes playlist building through
	// Audio301305_PlaylistManager instead of onCreate.
	private boolean playlistExpandable;

	// May be replaced by the service's instance in onServiceConnected or by the manager's instance
	// in PlaylistManagerReceiver, so other code should not keep its own reference to it.
	private Playlist playlist;
	private AudioService audioService;
	// serviceBinding is true from bindService until onServiceConnected, so onStart does not bind
	// twice; onStop unbinds when either flag is set and then clears both.
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	// Filled in by cacheServiceConnection; CacheSyncTask and the download context actions call it
	// directly when it is present.
	private AudioCacheService cacheService;
	private CacheLoader cacheMonitor;
	private boolean cacheBound;

	// These views are looked up lazily by their setters; onStop nulls seekBar and trackTitleView
	// so they are looked up afresh after a restart.
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Gates for the track context menu. Each entry is added only when its flag is true, and
	// onContextItemSelected checks the same flag again before acting on a ringtone, notification,
	// alarm or share choice.
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;

	// Phase of the blink: each run of the blinker shows the time when this is true and hides it
	// otherwise, then flips it.
	private boolean blinkOn = false;
	// Makes the current-time text flash while playback is paused. startBlinking is called on a
	// Paused state and stopBlinking stops it and leaves the text visible.
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}

	});

	// Created with the activity on the main thread, so runnables posted to it by
	// showTrackInfoDialog and onPrepareDialog run on the UI thread.
	private final Handler handler = new Handler();

	// Stays -1 when no default display is returned.
	private int displayRotation = -1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio301305_activity_title);

		// Inflates the transport controls into their stub. With NO_ID the inflated root keeps the
		// id from its own layout rather than taking one from the stub, and onToolbarSwatchReady
		// later looks the controls up by R.id.music_controls.
		final ViewStub mediaControls = (ViewStub) findViewById(R.id.music_controls);
		if (mediaControls != null)
		{
			mediaControls.setLayoutResource(R.layout.music_controls);
			mediaControls.setInflatedId(ViewStub.NO_ID);

			if (mediaControls.inflate() == null)
			{
				mediaControls.setVisibility(View.GONE);
			}
		}

		{
			// Each button block checks for null, so a layout that lacks a control simply leaves it
			// unwired.
			if (playButton == null)
				playButton = (ImageButton) findViewById(R.id.play);
			if (playButton != null)
				playButton.setOnClickListener(this);
		}

		{
			if (pauseButton == null)
				pauseButton = (ImageButton) findViewById(R.id.pause);
			if (pauseButton != null)
				pauseButton.setOnClickListener(this);
		}

		{
			final ImageButton prev = (ImageButton) findViewById(R.id.prev);
			if (prev != null)
				prev.setOnClickListener(this);
		}

		{
			final ImageButton next = (ImageButton) findViewById(R.id.next);
			if (next != null)
				next.setOnClickListener(this);
		}

		{
			final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
			if (shuffle != null)
			{
				shuffle.setOnClickListener(this);
			}
		}

		{
			final ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
			if (repeat != null)
			{
				repeat.setOnClickListener(this);
			}
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// needUpdate is true when the restored state shows a lookup in progress or an open info
		// dialog; in that case the playlist file is loaded with a maximum age of 0 instead of one
		// day.
		boolean needUpdate = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// For example, a restored bundle with no pending item but ShowingTrackInfo true still
			// gives needUpdate true.
			needUpdate = pendingItem != null ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restoring the status text puts the last title back into the control bar before the
			// service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingRefresh = false;
		// When the manager is idle, this screen decides how the playlist is built. While the
		// manager is still loading or expanding, the result is left to arrive through
		// playlistReceiver once onStart has registered it.
		if (!Audio301305_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio301305_track_types, R.array.Audio301305_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Expandable playlists come from the saved JSON file through the manager. Example:
				// a fresh start gives loadPlaylistFile(86400000), while a restore with an open
				// info dialog gives loadPlaylistFile(0).
				loadPlaylistFile(!showingTrackInfo && !needUpdate ? 86400000L : 0L); // 1 day
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays
				// with the stored shuffle and repeat modes, then refreshList attaches or updates
				// the adapter.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio301305/playlist_784255_710560_301305";
				Playlist.PlaylistExpander builder = expander.expand(this, R.array.Audio301305_track_files,
						R.array.Audio301305_track_titles, R.array.Audio301305_track_descriptions, R.array.Audio301305_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else
		{
			// Only a fresh start recomputes the flags here; a restored activity keeps the values
			// it saved.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio301305_track_types, R.array.Audio301305_track_files);
			}
			// An expansion already under way shows the refresh spinner, which is deferred if the
			// menu is not created yet.
			if (Audio301305_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		{
			final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
			AdHelper.showAd(this, contentAdLayout, AdOptions.Style.DEFAULT);
		}

		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		//noinspection deprecation
		final Display d = wm.getDefaultDisplay();
		if (d != null)
		{
			displayRotation = d.getRotation();
		}

		// -1 makes applyThemeColors take the colour from the theme, because no toolbar swatch
		// exists yet.
		applyThemeColors(-1);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Player type is reread each time the screen becomes visible.
		streamType = PodcastPreferences.getPlayerType(this);

		// The START intent with player type 0 both creates the service if needed and binds to it;
		// playlistServiceConnection finishes the setup once the binder arrives.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			final Intent intent = new Intent("com.mivorio.dev710560.app784255.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
			bindService(intent, playlistServiceConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			// The filter names the five service broadcasts that AudioServiceReceiver handles; it
			// adds the default category as well.
			final IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev710560.app784255.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev710560.app784255.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			// Result broadcasts from SetRingtoneService, which setRingtone starts.
			final IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev710560.app784255.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			// These five manager broadcasts report load, save, expand and error outcomes;
			// PlaylistManagerReceiver acts on them.
			final IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.Audio301305.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev710560.app784255.Audio301305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev710560.app784255.Audio301305.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev710560.app784255.Audio301305.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev710560.app784255.Audio301305.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}

		// If the service is not yet bound, this disables the seek bar, and onServiceConnected
		// calls updateSeekBar again once it is.
		updateSeekBar();
	}

	private void updateSeekBar()
	{
		// Looked up on every call because onStop clears the cached field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			// Seeking is enabled only while the service holds this same playlist; otherwise the
			// bar is disabled.
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					// Duration and position share one unit, and TimeFormatter turns the same
					// numbers into text. A position of -1 shows as 0 and "0:00".
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPos = audioService.getPosition();
					if (currentPos != -1)
					{
						seekBar.setProgress(currentPos);
						setCurrentTime(TimeFormatter.format(currentPos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int total = audioService.getDuration();
					if (total != -1)
					{
						setTotalTime(TimeFormatter.format(total));
					}
					else
					{
						setTotalTime("0:00");
					}

					// Starts the one-second refresh chain that progressUpdater keeps going for as
					// long as the service is playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is replaced on each call. Only drags by the user seek, and the
				// service is asked to seek only while it is playing this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

				});

				// Shows pause while playing and play otherwise.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	// Runs on the main thread and reposts itself every second while the service reports playing;
	// the chain ends on pause or stop, or once onStop has cleared seekBar.
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPos = audioService.getPosition();
					if (currentPos != -1)
					{
						seekBar.setProgress(currentPos);
						setCurrentTime(TimeFormatter.format(currentPos));
					}
					else
					{
						// A position of -1 is passed to the bar, which clamps it to its minimum,
						// and the text shows zero.
						seekBar.setProgress(currentPos);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}

	};

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved when the screen stops, but not while the manager is
		// already saving or expanding.
		if (playlistExpandable)
		{
			if (!Audio301305_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding also covers a bind still in progress. Clearing both flags lets the next
		// onStart bind again.
		if (serviceBound || serviceBinding)
		{
			unbindService(playlistServiceConnection);
			serviceBound = false;
			serviceBinding = false;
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

		// Dropping the cached views makes the setters look them up again after the restart.
		trackTitleView = null;
		seekBar = null;

		// Also clears the deferred spinner flag, so a restart does not show a stale spinner.
		stopRefreshAnimation();
	}

	private ServiceConnection playlistServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder)
		{
			// The binder holds a reference to the running service, which is read through
			// serviceRef.
			audioService = ((AudioService) ((ServiceBinder) iBinder).serviceRef.get());
			serviceBound = true;

			updateSeekBar();

			// Reconnecting to a paused player resumes the blinking time display.
			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			// Hands the service this playlist without auto-play when it has none or an empty one.
			// When it already holds the same playlist, its instance is adopted so the list shows
			// the service's current index and state. A different playlist is left alone, and this
			// screen's controls then stay inactive.
			if (playlist != null && audioService != null)
			{
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}

				// A refresh requested before the service was bound starts the first track now.
				if (pendingRefresh)
				{
					playTrack(0);
					pendingRefresh = false;
				}
			}

			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}

	};

	// Connection for AudioCacheService. On connect it stores the service and points it at this
	// activity's cache file; on disconnect it drops the monitor.
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder)
		{
			cacheService = ((AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get());
			cacheBound = true;
			cacheService.setCacheFile("Audio301305_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheMonitor = null;
		}

	};

	// Background pass that reconciles the cache service's per-item state with the files on disk
	// and with the player. It reads the activity's fields directly, so the activity field must be
	// set before execute. The returned Boolean is true when any item changed, which tells
	// onPostExecute to redraw the list.
	final class CacheSyncTask extends AsyncTask
	{
		Audio301305 activity;

		@Override
		protected final Object doInBackground(Object[] objects)
		{
			boolean result = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				// Both settings are read once per pass rather than once per item.
				boolean cacheEnabled = CacheSettings.isCachingEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// When the service is playing a different playlist, AudioItem.empty() is used
					// as the current item in place of a real one.
					boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop checks for cancellation on every item, so onStop's cancel ends the
					// pass early.
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							final String fromUri = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (activity.cacheService.hasItem(fromUri))
							{
								// handle items that have been deleted by the user or that are loaded but not the current one
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								if (cacheItem.complete)
								{
									// file is loaded, so check whether the file still exists
									boolean validFile = cacheEnabled && activity.isCachedFileValid(fromUri);
									// Example: an item marked complete whose file was deleted, or
									// any complete item while caching is disabled, is marked
									// incomplete and the pass reports a change.
									if (!validFile)
									{
										// if not, unload the file so that we don't get a false positive on the next pass
										activity.cacheService.setItemComplete(fromUri, false);
										result = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading only when auto-download is on,
								// the item is downloadable and it is not a live stream.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									// start queued items
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.cacheService.startDownload(item.uri, false, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isCurrentItem))
								{
									// make sure only the current track shows as playing or streaming
									activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}

							// The current track of the playing playlist gets STREAMING or PLAYING
							// while the player plays and PAUSED while it is paused; a stopped
							// player leaves its state as it was.
							if (playingPlaylist && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
										result = true;
									}
									else
									{
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
										result = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else
				{
					// there's no service so we can't be playing anything, but we should still remove deleted files
					int count = activity.playlist.size();
					// Without a service only the deleted-file check runs, using the same validity
					// rule as the branch above.
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							final String fromUri = item.uri;
							if (activity.cacheService.hasItem(fromUri) && activity.cacheService.getItem(fromUri).complete
									&& !(cacheEnabled && activity.isCachedFileValid(fromUri)))
							{
								activity.cacheService.setItemComplete(fromUri, false);
								result = true;
							}
						}
					}
				}
			}

			return new Boolean(result);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean updateDisplay = (Boolean) result;
			// A cancelled task or a pass that changed nothing leaves the list as it is.
			if (!isCancelled() && updateDisplay.booleanValue() && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// False when there is no cache service, when the uri is null or empty, or when no file exists
	// at the path the cache service gives for that uri.
	private boolean isCachedFileValid(String fromUri)
	{
		return cacheService != null && fromUri != null && fromUri.length() > 0 && new File(cacheService.getItemPath(fromUri)).exists();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the top visible row and the player state every time the screen leaves the
		// foreground.
		savePreferences();
		retainingInstance = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// When the screen comes back, it acts on the manager's last status: EXPANDED starts a new
		// expansion and SAVED reloads the file with a one-day age limit. Any other status does
		// nothing.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			final PlaylistStatus status = Audio301305_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// The pending permission fields go into the bundle here and come back in
		// onRestoreInstanceState; the other keys are read back in onCreate.
		savedInstanceState.putInt("PendingSoundType", pendingSoundType);
		savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);

		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		// The key name must match the one read in onCreate.
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is written only while the dialog is showing with a scroll view;
		// otherwise the key is absent and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Missing keys give -1, the value meaning nothing is pending.
		pendingSoundType = savedInstanceState.getInt("PendingSoundType", -1);
		pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Stops the blinker, cancels any info lookup and drops the service reference; unbinding
		// itself already happened in onStop.
		if (blinker != null)
		{
			blinker.stop();
		}

		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// True for any non-null uri that differs from lastBadHtml. Example: with lastBadHtml null, any
	// live stream uri counts as new.
	private boolean isNewHtml(String newHtml)
	{
		return newHtml != null && !newHtml.equals(lastBadHtml);
	}

	private void applyThemeColors(int colorInt)
	{
		// -1 means derive a text colour from the theme's toolbar colour; any other value is used
		// as given.
		if (colorInt == -1)
		{
			final int primaryColorId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (primaryColorId != 0)
			{
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, primaryColorId));
			}
		}
		else
		{
			primaryColor = colorInt;
		}

		// The secondary colour starts equal to the primary one and is replaced by a colour derived
		// from the toolbar colour and the primary when that theme attribute resolves.
		secondaryColor = primaryColor;
		final int secondaryColorId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (secondaryColorId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, secondaryColorId), primaryColor);
		}

		// Transport buttons, title and times take the primary tint. Shuffle and repeat take the
		// secondary tint here, and updateShuffleIndicator and updateRepeatIndicator recolour them
		// by mode.
		final ImageView mPlay = (ImageView) findViewById(R.id.play);
		if (mPlay != null)
			mPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		final ImageView mPause = (ImageView) findViewById(R.id.pause);
		if (mPause != null)
			mPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		final TextView mTitle = (TextView) findViewById(R.id.track_title);
		if (mTitle != null)
			mTitle.setTextColor(primaryColor);

		final TextView mTimePos = (TextView) findViewById(R.id.time_current);
		if (mTimePos != null)
			mTimePos.setTextColor(primaryColor);

		final ImageView mPrev = (ImageView) findViewById(R.id.prev);
		if (mPrev != null)
			mPrev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		final ImageView mNext = (ImageView) findViewById(R.id.next);
		if (mNext != null)
			mNext.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		final TextView mTimeTot = (TextView) findViewById(R.id.time_total);
		if (mTimeTot != null)
			mTimeTot.setTextColor(primaryColor);

	}

	@Override
	protected void setContentView()
	{
		// Supplies the layout for this activity.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int accentColor)
	{
		// A swatch of -1 leaves the control bar background as it was, but the accent colour is
		// still applied; if it is -1 too, applyThemeColors falls back to the theme.
		if (swatch != -1)
		{
			toolbarColor = swatch;
			final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

			if (layout != null)
				layout.setBackgroundColor(toolbarColor);

		}

		applyThemeColors(accentColor);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing enabled the share action is always shown with its icon; otherwise it is
		// removed from the menu.
		if (shareMenuEnabled)
		{
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh action exists only for expandable playlists. A spinner requested before the
		// menu existed starts now that the item can be found.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Hands the menu on to the three-argument overload of the superclass.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	// Swaps the refresh icon for the progress layout. When the menu item does not exist yet, it
	// only records the request, and onCreateOptionsMenu honours it later.
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
		{
			// remember to start once the menu item exists
			startProgressWhenReady = true;
		}
	}

	// Restores the refresh icon and cancels any deferred start.
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request codes are the sound types passed by requestStorageAndSetSound: 1, 2 and 3
		// map to the ringtone, notification and alarm types, using the position stored in
		// pendingTrackIndex.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;

		}
		// The pending request is cleared after every result, whether granted, denied or unrelated.
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// result of the write settings screen
		if (requestCode == 50)
		{
			// The settings screen's result code is not used; write access is checked again and, if
			// granted, the flow moves on to the storage permission step.
			if (canWriteSettings())
			{
				if (pendingSoundType != -1 && pendingTrackIndex != -1)
				{
					requestStorageAndSetSound(pendingSoundType, pendingTrackIndex);
				}
			}
			else
			{
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onUserLeaveHint()
	{

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the radio entry that matches the stored mode; any shuffle mode other than
		// SEQUENTIAL checks the "on" entry.
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null)
		{
			SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if (shuffleSubMenu != null)
			{
				MenuItem chosenShuffleMode = shuffleSubMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (chosenShuffleMode != null)
					chosenShuffleMode.setChecked(true);
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null)
		{
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				// Unknown repeat modes show as off, the same as OFF.
				switch (repeatMode)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						id = R.id.repeat_mode_off;
						break;

				}

				MenuItem chosenRepeatMode = repeatSubMenu.findItem(id);
				if (chosenRepeatMode != null)
					chosenRepeatMode.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final int id = item.getItemId();
		boolean result = false;

		switch (id)
		{
			case R.id.share:
			{
				// The share text is built from the service's now-playing text when a track is
				// loaded, with the no_track text treated as empty, and a remote item's uri is
				// appended after a space. Without a loaded track, the playlist's current item is
				// described instead. An empty result falls back to a generic listening text.
				String trackTitle = "";
				if (audioService != null && audioService.hasTrack())
				{
					trackTitle = audioService.getNowPlayingText();
					if (trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track)))
					{
						trackTitle = "";
					}
					else
					{
						trackTitle = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (trackTitle.length() > 0)
							trackTitle += " ";
						trackTitle += currentItem.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						trackTitle = describeTrack(playlist.getCurrentItem());
					}
				}

				if (trackTitle.length() == 0)
					trackTitle = getString(R.string.listening_to, FallbackNames.getName(this, fallbackTitleRes));

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
				startActivity(sendIntent);

				result = true;
			}
			break;

			case R.id.repeat_mode_off:
			{
				// Repeat entries are consumed only when a playlist exists. The shuffle entries
				// leave result false, so the superclass also sees them.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
			}
			break;

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
			}
			break;

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
			}
			break;

			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			}
			break;

			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}
			break;

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
			}
			break;

			case R.id.stop:
				if (audioService != null)
				{
					// Stop goes to the service as an intent, and the item counts as handled even
					// when no service is bound.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;

			case R.id.refresh:
			{
				// Saves the list position first, then rebuilds the playlist through the manager;
				// expandPlaylist starts the spinner.
				savePreferences();
				expandPlaylist();
				result = true;
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;

		}
		return result || super.onOptionsItemSelected(item);
	}

	private boolean hasPhoneService()
	{
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Returns false only when a TelephonyManager exists and reports no phone radio; a missing
		// manager counts as having a phone.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position)
	{
		// The group id carries the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info)
		// and the item id carries the position, which onContextItemSelected decodes. An invalid
		// position adds nothing.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);

				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// A ringtone is offered only on devices with a phone radio.
			if (ringtoneAllowed && hasPhoneService())
			{
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed)
			{
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed)
			{
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			final int id = v.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands this playlist to the service and starts it at the playlist's
					// current index, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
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
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// While the service plays this playlist, prev and next go to it. Otherwise only
				// the local current index moves, and the list is redrawn without starting
				// playback.
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// toggle the playlist shuffle
				Playlist.ShuffleMode currentMode = getPlaylistMode();
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
				// naming the new state.
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// toggle the playlist repeat mode
				Playlist.RepeatMode currentMode = getRepeatMode();
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (currentMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					}
					break;

					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					}
					break;

					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					}
					break;

					default:
						break;

				}
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public final void onTrackClick(int position)
	{
		// Negative positions, such as a row without an adapter position, are ignored.
		if (position >= 0)
		{
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = false;
		// The item id is the track position set in onCreateTrackMenu; -1 goes to the
		// superclass.
		final int basePosition = item.getItemId();
		if (basePosition != -1)
		{

			switch (item.getGroupId())
			{
				// Sound choices go straight to the storage permission step when system settings
				// are writable. Otherwise the user is first sent to the write-settings screen;
				// both paths record the pending type and position.
				case 1:
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							requestStorageAndSetSound(1, basePosition);
						}
						else
						{
							requestWriteSettingsPermission(1, basePosition);
						}
					}
					break;

				case 2:
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							requestStorageAndSetSound(2, basePosition);
						}
						else
						{
							requestWriteSettingsPermission(2, basePosition);
						}
					}
					break;

				case 3:
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							requestStorageAndSetSound(3, basePosition);
						}
						else
						{
							requestWriteSettingsPermission(3, basePosition);
						}
					}
					break;

				// Records the item and shows the progress dialog; onPrepareDialog for that dialog
				// starts the lookup.
				case 6:
					if (playlist != null)
					{
						AudioItem item0 = playlist.getItem(basePosition);
						if (item0 != null)
						{
							item0.type.isLiveStream();
							pendingItem = item0;
							showDialog(3);
						}
					}
					break;

				case 4:
					if (shareAllowed)
					{
						Intent sendIntent;
						if (playlist != null)
						{
							AudioItem itemAt = playlist.getItem(basePosition);
							if (itemAt != null)
							{
								// Example: an item that has no title, no uri and no other data
								// describes as empty and shares the fallback text instead.
								String shareBody = describeTrack(itemAt);
								if (shareBody.length() == 0)
									shareBody = getString(R.string.listening_to, FallbackNames.getName(this, fallbackTitleRes));

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								sendIntent = null;
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							sendIntent = null;
						}

						if (sendIntent != null)
						{
							startActivity(sendIntent);
						}
					}
					break;

				// Groups 11 and 12 download a downloadable, non-live item with or without
				// auto-play. They call the bound cache service directly, or otherwise start
				// AudioCacheService with a DOWNLOAD intent.
				case 11:
					// download and play when done
					if (playlist != null)
					{
						AudioItem fromItem = playlist.getItem(basePosition);
						if (fromItem != null && fromItem.isDownloadable() && !fromItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.startDownload(fromItem.uri, false, true);
							}
							else
							{
								final Intent intent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", fromItem.uri);
								intent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", true);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case 12:
					// download without playing
					if (playlist != null)
					{
						AudioItem fromItem = playlist.getItem(basePosition);
						if (fromItem != null && fromItem.isDownloadable() && !fromItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.startDownload(fromItem.uri, false, false);
							}
							else
							{
								final Intent intent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", fromItem.uri);
								intent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case 13:
					// Cancelling a download needs the bound cache service; without it nothing
					// happens.
					if (playlist != null && cacheService != null)
					{
						AudioItem fromItem = playlist.getItem(basePosition);
						if (fromItem != null)
						{
							cacheService.cancelDownload(fromItem.uri);
						}
					}
					break;

				case 14:
					playTrack(basePosition);
					getEventName();
					getActivityTitleForAnalytics();
					result = true;
					break;

				case 15:
					playTrack(basePosition);
					getEventName();
					getActivityTitleForAnalytics();
					result = true;
					break;

				case 16:
					// Pause and stop act only when the chosen row is the current track of the
					// playlist the service is playing.
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(basePosition))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;

				case 17:
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(basePosition))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;

				case 18:
					if (audioService != null && playlist != null)
					{
						boolean playlistChanged = false;
						// For the playing track this restarts from the start and resets its cache
						// rank to 0. For any other track only the rank is reset, which needs the
						// cache service. The list is redrawn when either happened.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(basePosition))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setItemRank(playlist.getUri(basePosition), 0);
							}
							playlistChanged = true;
						}
						else if (cacheService != null)
						{
							cacheService.setItemRank(playlist.getUri(basePosition), 0);
							playlistChanged = true;
						}

						if (playlistChanged)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				case 19:
					// remove the cached file
					if (playlist != null)
					{
						AudioItem fromItem = playlist.getItem(basePosition);
						if (fromItem != null)
						{
							// Deletion goes through the bound cache service when present, or
							// otherwise through a DELETE intent.
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(fromItem.uri);
							}
							else
							{
								final Intent intent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", fromItem.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);

			}
			// Every handled group reports the item as consumed, even when its guard stopped it
			// from acting.
			result = true;
		}
		else
		{
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	private boolean canWriteSettings()
	{
		boolean result = true;
		// Before API 23 the permission is granted at install, so this returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private void requestStorageAndSetSound(final int soundType, final int basePosition)
	{
		pendingSoundType = soundType;
		pendingTrackIndex = basePosition;

		// The sound type doubles as the permission request code, which is how
		// onRequestPermissionsResult knows which sound to set. Once permission is already held,
		// the sound is set at once and the pending state cleared.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, the request is made only after the user confirms the
			// explanation dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio301305.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialogInterface, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio301305.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingSoundType);
								break;

							// Any button other than OK, including negative, clears the pending
							// request.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;

						}
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, callback, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}

				});
			}
			else
			{
				ActivityCompat.requestPermissions(Audio301305.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
			}
		}
		else
		{
			// permission to write to storage is already granted
			switch (soundType)
			{
				case 1:
				{
					setRingtone(basePosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;

				case 2:
				{
					setRingtone(basePosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

				case 3:
				{
					setRingtone(basePosition, RingtoneManager.TYPE_ALARM);
				}
				break;

				default:
					break;

			}
			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void requestWriteSettingsPermission(final int soundType, final int basePosition)
	{
		pendingSoundType = soundType;
		pendingTrackIndex = basePosition;

		DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialogInterface, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent permissionActivity = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri opens the settings screen on this app's own entry.
						// Request code 50 is the one onActivityResult checks.
						permissionActivity.setData(Uri.parse("package:com.mivorio.dev710560.app784255"));

						startActivityForResult(permissionActivity, 50);

						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingSoundType = -1;
						pendingTrackIndex = -1;
						break;

				}
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, callback, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialogInterface)
			{
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}

		});
	}

	@SuppressWarnings({ "UnusedParameters", "SameParameterValue" })
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onOkCancel, DialogInterface.OnCancelListener onCancel)
	{
		// The same listener serves both buttons and tells them apart by the button constant. Back
		// or an outside tap goes to onCancel.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onOkCancel).setNegativeButton(android.R.string.cancel, onOkCancel).setOnCancelListener(onCancel).create().show();
	}

	// A single reused toast, so quick repeated mode changes replace its text instead of queueing
	// several toasts.
	private Toast toast = null;

	private void showToast(String message)
	{
		// Null or empty messages show nothing.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	// For example, title "Intro", artist "Band" and album "Live" give "Intro (Band, Live)",
	// followed by the uri when it is shareable. With no title the uri alone is used. A non-empty
	// result is wrapped in listening_to.
	private String describeTrack(AudioItem item)
	{
		String trackTitle = "";
		if (item != null)
		{
			trackTitle = item.title;

			if (trackTitle == null || trackTitle.length() <= 0)
			{
				trackTitle = item.uri;
				if (trackTitle == null || trackTitle.length() <= 0)
				{
					trackTitle = "";
				}
				else
				{
					trackTitle = item.uri;
				}
			}
			else
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					trackTitle += " (";
					if (hasArtist)
					{
						trackTitle += artist;
						if (hasAlbum)
						{
							trackTitle += ", " + album;
						}
						if (hasYear)
						{
							trackTitle += ", " + year;
						}
					}
					else
					{
						if (hasAlbum)
						{
							trackTitle += album;
							if (hasYear)
							{
								trackTitle += ", " + year;
							}
						}
						else
						{
							if (hasYear)
							{
								trackTitle += year;
							}
						}
					}

					trackTitle += ")";
				}

				if (item.isRemote())
				{
					if (trackTitle.length() > 0)
						trackTitle += " ";

					trackTitle += item.uri;
				}
			}
		}
		return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
	}

	private void setTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		// With real metadata, the title gains two line breaks and the stream's current song, and
		// the status block lists online state, listeners and bitrate. Example: item "Radio" with
		// song "Tune" becomes Radio, a blank line, then Tune. Empty metadata leaves the plain
		// title and an empty status block, which hides that section.
		if (metadata != null && metadata != TrackMetadata.empty())
		{
			final String nl = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
				trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
			else
				trackInfoTitle = item.title;

			// A non-zero online value selects the online status text.
			trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl
					+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl
					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl
					+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are cleared for every item, so onPrepareDialog hides those
		// sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata)
	{
		// Clearing the pending fields here means that a later cancel of the progress dialog has no
		// task left to cancel.
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			// Posted so the dialog work runs on the main thread, after any callback that led here
			// has returned. The progress dialog is removed, its fields refilled, scroll reset, and
			// the info dialog shown.
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 2:
			{
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its children.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}

				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}

				}).create();
			}
			break;

			case 3:
			{
				// Indeterminate because the lookup tasks report no progress; cancelling it cancels
				// the task.
				ProgressDialog pDialog = new ProgressDialog(this);
				dialog = pDialog;
				pDialog.setMessage(getString(R.string.getting_track_info));
				pDialog.setIndeterminate(true);
				pDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Removing the dialog rather than dismissing it forces a fresh dialog, and
						// with it a fresh lookup, on the next showDialog(3).
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}

				});
			}
			break;

			default:
			{
				dialog = super.onCreateDialog(id);
			}
			break;

		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
				// Each section's heading, divider and text are shown when its string is non-empty
				// and set to GONE otherwise; an empty title shows the no-title text instead.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (trackInfoTitleView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							trackInfoTitleView.setText(trackInfoTitle);
						}
						else
						{
							trackInfoTitleView.setText(getString(R.string.track_has_no_title));
						}
					}
					View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView trackInfoArtistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (trackInfoArtistHeading != null)
						{
							trackInfoArtistHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoArtistLine != null)
						{
							trackInfoArtistLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoArtistView != null)
						{
							trackInfoArtistView.setText(trackInfoArtist);
							trackInfoArtistView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (trackInfoArtistHeading != null)
						{
							trackInfoArtistHeading.setVisibility(View.GONE);
						}
						if (trackInfoArtistLine != null)
						{
							trackInfoArtistLine.setVisibility(View.GONE);
						}
						if (trackInfoArtistView != null)
						{
							trackInfoArtistView.setVisibility(View.GONE);
						}
					}
					View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
					View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
					TextView trackInfoAlbumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (trackInfoAlbumHeading != null)
						{
							trackInfoAlbumHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoAlbumLine != null)
						{
							trackInfoAlbumLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoAlbumView != null)
						{
							trackInfoAlbumView.setText(trackInfoAlbum);
							trackInfoAlbumView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (trackInfoAlbumHeading != null)
						{
							trackInfoAlbumHeading.setVisibility(View.GONE);
						}
						if (trackInfoAlbumLine != null)
						{
							trackInfoAlbumLine.setVisibility(View.GONE);
						}
						if (trackInfoAlbumView != null)
						{
							trackInfoAlbumView.setVisibility(View.GONE);
						}
					}
					View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
					View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
					TextView trackInfoYearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (trackInfoYearHeading != null)
						{
							trackInfoYearHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoYearLine != null)
						{
							trackInfoYearLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoYearView != null)
						{
							trackInfoYearView.setText(trackInfoYear);
							trackInfoYearView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (trackInfoYearHeading != null)
						{
							trackInfoYearHeading.setVisibility(View.GONE);
						}
						if (trackInfoYearLine != null)
						{
							trackInfoYearLine.setVisibility(View.GONE);
						}
						if (trackInfoYearView != null)
						{
							trackInfoYearView.setVisibility(View.GONE);
						}
					}
					View trackInfoShoutCastStatusHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View trackInfoShoutCastStatusLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView trackInfoShoutCastStatusView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (trackInfoShoutCastStatusHeading != null)
						{
							trackInfoShoutCastStatusHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoShoutCastStatusLine != null)
						{
							trackInfoShoutCastStatusLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoShoutCastStatusView != null)
						{
							trackInfoShoutCastStatusView.setText(trackInfoShoutcast);
							trackInfoShoutCastStatusView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (trackInfoShoutCastStatusHeading != null)
						{
							trackInfoShoutCastStatusHeading.setVisibility(View.GONE);
						}
						if (trackInfoShoutCastStatusLine != null)
						{
							trackInfoShoutCastStatusLine.setVisibility(View.GONE);
						}
						if (trackInfoShoutCastStatusView != null)
						{
							trackInfoShoutCastStatusView.setVisibility(View.GONE);
						}
					}
					View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView trackInfoDescriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (trackInfoDescriptionHeading != null)
						{
							trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
						}
						if (trackInfoDescriptionLine != null)
						{
							trackInfoDescriptionLine.setVisibility(View.VISIBLE);
						}
						if (trackInfoDescriptionView != null)
						{
							trackInfoDescriptionView.setText(trackInfoDescription);
							trackInfoDescriptionView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after layout, when the text has
								// its full height; it is restored only when a description is
								// shown.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (trackInfoDescriptionHeading != null)
						{
							trackInfoDescriptionHeading.setVisibility(View.GONE);
						}
						if (trackInfoDescriptionLine != null)
						{
							trackInfoDescriptionLine.setVisibility(View.GONE);
						}
						if (trackInfoDescriptionView != null)
						{
							trackInfoDescriptionView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;

			case 3:
			{
				// start an async task that gets the track info
				final AudioItem item = pendingItem;
				// This runs on every showDialog(3), so each time the progress dialog is prepared a
				// new lookup starts.
				if (item != null)
				{
					// Live streams fetch stream metadata unless the uri matches lastBadHtml, in
					// which case the dialog opens at once with empty metadata.
					if (item.type.isLiveStream())
					{
						if (isNewHtml(item.uri))
						{
							pendingItem = item;
							TrackInfoTask.Listener callback = new Audio301305_MetadataListener(this, item);
							final MetadataTask shoutcastTask = new MetadataTask(callback);
							pendingTask = shoutcastTask;
							shoutcastTask.execute(new String[] { item.uri });
						}
						else
						{
							showTrackInfoDialog(item, TrackMetadata.empty());
						}
					}
					else
					{
						pendingItem = item;
						TrackInfoListener callback = new Audio301305_TrackInfoListener(this, item);

						if (item.isAsset())
						{
							final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							pendingTask = assetInfoTask;
							try
							{
								final String fromUri = item.uri;
								final String folder = playlist != null ? playlist.folder : null;
								// Asset paths are prefixed with the playlist folder when it is
								// non-empty. Example: folder "audio" and uri "a.mp3" open
								// "audio/a.mp3".
								final String path = folder != null && !"".equals(folder) ? (folder + "/" + fromUri) : fromUri;
								assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							}
							catch (IOException e)
							{
								e.printStackTrace();

								// When the asset cannot be opened, the lookup state is cleared and
								// Audio301305_ShowTrackRunnable is posted for the item.
								pendingTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Audio301305_ShowTrackRunnable(this, item));
								}
							}
						}
						else
						{
							// Anything that is neither a live stream nor an asset is looked up by
							// its uri as a file.
							final FileInfoTask fileTask = new FileInfoTask(callback);
							pendingTask = fileTask;
							fileTask.execute(new String[] { item.uri });
						}
					}
				}
				else
				{
					// Nothing to look up, so the progress dialog is removed with a toast in a posted
					// runnable, after this prepare call has returned.
					if (handler != null)
					{
						handler.post(new Audio301305_ToastRunnable(this));
					}
				}
			}
			break;

		}
	}

	private String getSoundTypeName(int soundType)
	{
		final String soundName;
		// Callers in this class pass only the three RingtoneManager types; any other value throws.
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				soundName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				soundName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				soundName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return soundName;
	}

	private void setRingtone(int basePosition, int soundType)
	{
		final String state = Environment.getExternalStorageState();
		final boolean mounted = Environment.MEDIA_MOUNTED.equals(state);

		// Checks in order: storage mounted, playlist present, valid position, not a live stream,
		// and a phone radio when the type is ringtone. Each failure shows its own toast.
		if (!mounted)
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
		else if (playlist != null)
		{
			final AudioItem item = playlist.isValidIndex(basePosition) ? playlist.getItem(basePosition) : null;

			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
				}
				else
				{
					// Example: TYPE_NOTIFICATION on a device without a phone radio is allowed,
					// because only ringtones need one.
					boolean canSetPhoneSound = hasPhoneService() || (soundType != RingtoneManager.TYPE_RINGTONE);
					if (!canSetPhoneSound)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The work happens in SetRingtoneService, which gets the item, the
						// playlist folder and the type; its result broadcasts go to
						// SetRingtoneReceiver.
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_TYPE", soundType);

						startService(intent);
					}
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void playTrack(int index)
	{
		// The current index is set before the item is read, and the item comes from the adapter,
		// so adapter positions must match playlist positions.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes updateSeekBar fetch the new now-playing text.
			trackTitleView = null;
			// When the service is not bound, the play intent is also used to bind, and
			// onServiceConnected updates the controls; otherwise they update now.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playlistServiceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}

	private void stopBlinking()
	{
		// Leaves the time visible, so stopping mid-blink cannot leave it hidden.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	// Handles the player's broadcasts and ignores them all unless the service is playing this
	// screen's playlist.
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (isPlayingThisPlaylist())
			{
				if ("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED".equals(action))
				{
					final String stateString = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.STATE");
					intent.getIntExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
					// The state extra must be a PlaybackState constant name, since it is parsed
					// with valueOf.
					switch (AudioService.PlaybackState.valueOf(stateString))
					{
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							break;

						// Stopped resets the bar and shows play. The title is blanked unless it
						// already reads no_track.
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;

						// Playing goes through updateSeekBar, which restarts the one-second
						// progress updates.
						case Playing:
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

					// Every state change redraws the rows so the list shows the new play state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// A missing position extra reads as 0.
						int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app784255.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlaying = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track. A stopped player whose title is not already
					// no_track shows an empty title instead of the new text.
					if (nowPlaying == null || nowPlaying.length() == 0)
					{
						nowPlaying = getString(R.string.no_track);
					}
					else
					{
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
							nowPlaying = "";
					}
					setTrackTitle(nowPlaying);
				}
				else if ("com.mivorio.dev710560.app784255.broadcast.ERROR".equals(action))
				{
					String errorText = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.ERROR_MESSAGE");
					if (errorText != null)
					{
						setTrackTitle(errorText);
					}
				}
			}
		}

	}

	private void setTrackTitle(String title)
	{
		// Stored first so the text survives recreation through the saved state even when the view
		// is not found.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void updatePlayPauseButtons(boolean force) // true means play
	{
		// The pause button shows only when the caller reports playing and the service is playing
		// this playlist. Example: true while another playlist plays leaves play visible and pause
		// hidden.
		final boolean play = force && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (play)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (play)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setCurrentTime(String current)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(current);
	}

	private void setTotalTime(String total)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(total);
	}

	// Registered in onStart for SetRingtoneService's success and error broadcasts.
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// neither result is reported to the user
			if (!"com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev710560.app784255.SetRingtoneService.ERROR".equals(action);
			}
		}

	}

	private boolean isPlayingThisPlaylist()
	{
		// True only while a service reference exists, the local playlist exists and the service
		// holds the same playlist; most controls use this to decide whether they act on the
		// service.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared static checker, keyed by "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio301305_activity_title);
	}

	private void loadPlaylistFile(long maxAgeMillisecs)
	{
		// Asks the manager to load the saved JSON playlist no older than the given age. The result
		// comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
		final Intent loadIntent = new Intent("com.mivorio.dev710560.app784255.Audio301305.PlaylistManager.action.LOAD", null, this, Audio301305_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301305_playlist.json");
		loadIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}

	private void savePlaylist()
	{
		final Intent saveIntent = new Intent("com.mivorio.dev710560.app784255.Audio301305.PlaylistManager.action.SAVE", null, this, Audio301305_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301305_playlist.json");
		// The manager takes the playlist from its static current slot, so it is set before the
		// service starts.
		Audio301305_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void expandPlaylist()
	{
		// Builds an empty playlist with this screen's id, modes and owner as the template, then
		// passes the four resource array ids for the manager to expand and save. The result
		// arrives as PLAYLIST_EXPANDED.
		final Intent expandIntent = new Intent("com.mivorio.dev710560.app784255.Audio301305.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio301305_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio301305/playlist_784255_710560_301305";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio301305_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID", R.array.Audio301305_track_files);
		expandIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio301305_track_titles);
		expandIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio301305_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio301305_track_types);
		expandIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301305_playlist.json");
		expandIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// The spinner runs until the expanded or error broadcast stops it.
		startRefreshAnimation();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}

	}

	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		// Ties a freshly loaded or expanded playlist to the player. When the service holds a
		// different instance with the same identity, the new playlist's current index is moved to
		// the track the service is playing, and it then replaces the service's playlist.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// The comparison uses the playlist field, which callers have already set to
				// newPlaylist, so an identical instance skips the index search.
				if (!servicePlaylist.equals(playlist))
				{
					// A service playing some other playlist is left untouched.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// find the service's current track in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only while it still points at the item
					// being played. Otherwise the item is searched in the new list, first by item
					// and then by uri. Example: a track that moved from 3 to 5 is found at 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOfItem(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the player state so the new list shows whether its current track is
				// playing.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			boolean syncPlayer;
			if ("com.mivorio.dev710560.app784255.Audio301305.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it records whether the
				// service had no playlist or the old one.
				syncPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Audio301305_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					// The manager's playlist replaces the local one and the stored shuffle and
					// repeat modes are reapplied, because the file may hold older modes.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);

					refreshList();
					updateIndicators();
					// The loaded list is saved again right away, after it has been synced with the
					// service.
					savePlaylist();
					if (syncPlayer)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev710560.app784255.Audio301305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev710560.app784255.Audio301305.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as a load, without the save step, since the expand request already
				// asked the manager to save, and with the spinner stopped.
				syncPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Audio301305_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);

					refreshList();
					updateIndicators();

					if (syncPlayer)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev710560.app784255.Audio301305.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String statusString = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The status extra must be a PlaylistStatus name. Only an expansion error
					// stops the spinner.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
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

	private void refreshList()
	{
		if (recyclerView != null)
		{
			// The adapter is created once with this activity as context and listener; later calls
			// only swap its playlist.
			if (recyclerView.getAdapter() == null)
			{
				int rowId = R.layout.audio_list_row_audio301305;
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, rowId));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				// Scrolls to the top row saved by savePreferences, or to row 0 when none was
				// saved.
				int topIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(topIndex);
			}

			if (pendingRefresh && playlist != null && audioService != null)
			{
				boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// A pending refresh starts track 0 when the player is stopped, or paused on
				// another playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
				{
					playTrack(0);
				}

				pendingRefresh = false;
			}
		}
	}

	private void updateIndicators()
	{
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void setPlaylistMode(final Playlist.ShuffleMode mode, final String nowPlaying)
	{
		// update the playlist
		if (playlist != null)
		{
			// The local playlist is reshuffled each time shuffle is chosen.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The service's playlist is reshuffled only when its order differs from the local one.
			// For example, when onServiceConnected adopted the service's instance, it is not
			// shuffled twice.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
				servicePlaylist.shuffle();
		}

		updateShuffleIndicator(mode);

		// update the store
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", 0);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getPlaylistMode sees the new mode straight away.
				editor.commit();
			}
		}

		// Menu choices pass null, so only the indicator buttons show a toast.
		if (nowPlaying != null && nowPlaying.length() > 0)
		{
			showToast(nowPlaying);
		}
	}

	private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
	{
		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (mode)
			{
				// SEQUENTIAL and any other unlisted mode dim the icon with the secondary colour;
				// SHUFFLE tints it with the primary colour.
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

			}
		}
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", 0);
		if (prefs != null)
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (result == null)
		{
			if (playlist != null)
				result = playlist.shuffleMode;
			else if (audioService != null)
				result = audioService.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

	private void updateRepeatIndicator(final Playlist.RepeatMode mode)
	{
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (mode)
			{
				// OFF shows the plain repeat icon dimmed. ONE_TRACK shows the repeat-one icon and
				// ALL_TRACKS the plain icon, both tinted with the primary colour.
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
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
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

			}
		}
	}

	private void setRepeatMode(final Playlist.RepeatMode mode, final String nowPlaying)
	{
		// update the service
		if (audioService != null)
		{
			// The mode goes to the service, the local playlist, the indicator and the preferences,
			// in that order.
			audioService.setRepeatMode(mode);
		}

		// update the playlist
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		// update the store
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", 0);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (nowPlaying != null && nowPlaying.length() > 0)
		{
			showToast(nowPlaying);
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", 0);
		if (prefs != null)
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (result == null)
		{
			if (playlist != null)
				result = playlist.repeatMode;
			else if (audioService != null)
				result = audioService.getRepeatMode();
			else
				result = Playlist.RepeatMode.OFF;
		}
		return result;
	}

	private void savePreferences()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is saved, or 0 when none is fully visible, and
			// refreshList scrolls back to it.
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topIndex == RecyclerView.NO_POSITION)
				topIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", topIndex);
					if (playlist != null)
					{
						// The player state and current index are stored only when a playlist
						// exists.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
}
