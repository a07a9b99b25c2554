/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, keeping the seek
 * bar, time labels, title and play/pause buttons in step with the service. The playlist is either
 * built directly from resource arrays in onCreate or, when expandable, loaded, expanded and saved
 * by a playlist manager service that answers with broadcasts applied by PlaylistManagerReceiver.
 * onStart binds the service and registers the receivers, and onStop saves, unbinds and
 * unregisters, so broadcasts are handled only between those two calls. Shuffle and repeat modes
 * persist in shared preferences. Track menu actions set sounds after write-settings and storage
 * permission checks, share text, manage cached downloads, or open a track info dialog filled by
 * background tasks.
 */
package com.mivorio.dev710560.app784255;

import android.Manifest;
import android.app.Activity;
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

public class Audio301252 extends MivorioActivity
		implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackMenuListener {

	/**
	 * Acts on service broadcasts only while the service holds the same playlist shown here, so
	 * playback of another playlist leaves this screen's controls alone. Each state change resets
	 * or resumes the seek bar, time label, blinker and buttons, then redraws every row.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.STATE");
					intent.getIntExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws for a missing or unknown name, so the sender must always
					// put a valid state name in this extra.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
						case Stopped:
							// onStop clears the seek bar field, so it is looked up again here
							// before being reset to zero.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							// Stopping the blinker can leave the time label hidden in mid-blink;
							// forcing it visible undoes that.
							if (progressBlinker != null && currentTimeView != null) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// A stopped player drops a stale track name but keeps the no-track
							// placeholder when that is already shown.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						// While a track is being prepared, the title comes from the service, the
						// buttons already switch to pause, and the position resets to 0:00.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (progressBlinker != null && currentTimeView != null) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Playing:
							// updateSeekBar copies max, position and total time from the service
							// and schedules progressUpdater, which keeps polling once a second
							// while playing.
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (progressBlinker != null && currentTimeView != null) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							// A paused player makes the current time blink until another state
							// stops the blinker.
							updatePlayPauseButtons(false);
							if (progressBlinker != null) {
								progressBlinker.start();
							}
							break;
						default:
							break;
					}
					// Rows are redrawn after every state change; this relies on recyclerView
					// having been set in onCreate.
					RecyclerView recyclerView = Audio301252.this.recyclerView;
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position uses the same units as the seek bar maximum, which
						// updateSeekBar takes from getDuration, and the label shows it through
						// TimeFormatter.
						int position = intent.getIntExtra("com.mivorio.dev710560.app784255.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.NOW_PLAYING_TEXT");
					// Empty or missing text falls back to the no-track string; when the service is
					// stopped and the title is not that placeholder, the text is blanked instead,
					// matching the Stopped case above.
					if (message == null || message.length() == 0) {
						message = getString(R.string.no_track);
					} else if (audioService != null) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								message = "";
							}
						}
					}
					setTrackTitle(message);
				} else if ("com.mivorio.dev710560.app784255.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev710560.app784255.broadcast.ERROR".equals(action)) {
					// The title is replaced only when an error message is present.
					String message = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Background pass over the playlist that corrects the cache service's records against files on
	 * disk and against what the player is doing; it returns true when any record changed so
	 * onPostExecute can redraw the list. The activity field must be set before execute, because
	 * doInBackground dereferences it without a null check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio301252 activity;

		CacheSyncTask() {
		}

		/**
		 * With a bound audio service, queued items start downloading when auto-download is on,
		 * items marked playing or streaming that are no longer current become stopped, and the
		 * current item takes the player's status. Without the service only the file-existence
		 * check runs.
		 */
		@Override protected final Object doInBackground(Object[] args) {
			CacheItem cacheItem;
			String uri;
			CacheItem.CacheState cacheState;
			boolean rv = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheAvailable = CacheSettings.isCachingEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean inCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is playing another playlist, AudioItem.empty() is compared
					// instead, so no row here matches as current.
					AudioItem currentItem = inCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						// Cancellation is checked once per row, so the cancel(true) in onStop ends
						// the loop at the next item.
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							uri = audioItem.uri;
							boolean isCurrentItem = audioItem.matches(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								cacheItem = activity.audioCacheService.getItem(uri);
								// A record marked complete becomes incomplete when caching is
								// disabled, the uri is null or empty, or the file at getItemPath
								// no longer exists; rv then asks for a redraw.
								if (cacheItem.complete) {
									boolean fileExists = cacheAvailable && activity.audioCacheService != null &&
											uri != null && uri.length() > 0 &&
											new File(activity.audioCacheService.getItemPath(uri)).exists();
									if (!fileExists) {
										activity.audioCacheService.setItemComplete(uri, false);
										rv = true;
									}
								}
								cacheState = cacheItem.state;
								// Auto-download starts only items still queued, skipping items
								// that are not downloadable and live streams.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.startDownload(audioItem.uri, false, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// Clears playing or streaming marks left on an item that is no
									// longer the service's current track.
									if (!inCurrentPlaylist || !isCurrentItem) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										rv = true;
									}
								}
							}
							// The current item mirrors the player: STREAMING or PLAYING depending
							// on isStreaming, PAUSED when paused, and a stopped player leaves the
							// record as it was.
							if (inCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										rv = true;
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										rv = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									rv = true;
								}
							}
						}
					}
				} else {
					// Without the service there is no current item, so only stale complete flags
					// are corrected.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							uri = audioItem.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.complete) {
									boolean fileExists = cacheAvailable && uri != null && uri.length() > 0 &&
											new File(activity.audioCacheService.getItemPath(uri)).exists();
									if (!fileExists) {
										activity.audioCacheService.setItemComplete(uri, false);
										rv = true;
									}
								}
							}
						}
					}
				}
			}
			// The raw AsyncTask passes results as Object, so the flag is boxed here and unboxed in
			// onPostExecute.
			return new Boolean(rv);
		}

		@Override protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object _changed) {
			boolean changed = ((Boolean) _changed).booleanValue();
			// No redraw after cancellation, when nothing changed, or when the list view is gone.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView recyclerView = activity.recyclerView;
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Applies playlist manager results: a loaded or expanded playlist replaces the field, keeps
	 * the stored shuffle and repeat modes, and is handed to the service and the adapter; a missing
	 * saved playlist triggers an expansion; an expansion error hides the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app784255.Audio301252.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The local playlist is declared further down, so this still compares the service
				// playlist with the old field; a service with no playlist also counts as current,
				// so it adopts the new one.
				boolean inCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes are read from preferences before the swap so the incoming playlist object
				// takes the user's stored modes, not whatever it carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the result over through a static holder; null means there is
				// nothing to apply.
				Playlist playlist = Audio301252_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio301252.this.playlist = playlist;
					Audio301252.this.playlist.repeatMode = repeatMode;
					Audio301252.this.playlist.shuffleMode = shuffleMode;
					applyPlaylist(Audio301252.this.playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the playlist back through the manager after the stored modes have
					// been applied to it.
					savePlaylist();
					if (inCurrentPlaylist) {
						audioService.setPlaylist(Audio301252.this.playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// Start blinker if paused
					if (audioService != null && isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused) {
							if (progressBlinker != null) {
								progressBlinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev710560.app784255.Audio301252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable stored playlist, so a fresh one is expanded from the resource arrays.
				queueExpandPlaylist();
			} else if ("com.mivorio.dev710560.app784255.Audio301252.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as the loaded case, except that no save is sent here, because
				// queueExpandPlaylist already asks the manager to save after expanding.
				boolean inCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio301252_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio301252.this.playlist = playlist;
					Audio301252.this.playlist.repeatMode = repeatMode;
					Audio301252.this.playlist.shuffleMode = shuffleMode;
					applyPlaylist(Audio301252.this.playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (inCurrentPlaylist) {
						audioService.setPlaylist(Audio301252.this.playlist);
						audioService.startIndex = 0;
					}
				}
				// Ends the refresh spinner that queueExpandPlaylist started, whether or not a
				// playlist came back.
				hideRefreshItem();
			} else if ("com.mivorio.dev710560.app784255.Audio301252.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev710560.app784255.Audio301252.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf requires the status extra to name a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev710560.app784255.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static boolean firstLaunch = true;

	/**
	 * Permission request codes; handleStorageRequest uses the ringtone kind itself as the code so
	 * onRequestPermissionsResult can tell which sound to set.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;

	/**
	 * Kept apart from the permission codes so onActivityResult recognises the return from the
	 * system write-settings screen.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Managed dialog ids: onCreateDialog builds each dialog once and onPrepareDialog fills or
	 * starts it before each showDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	// Context menu groups
	private static final int CONTEXT_SET_RINGTONE = 1;
	/**
	 * Each value is used as a menu group id while the item id carries the row position, which
	 * onContextItemSelected reads back.
	 */
	private static final int CONTEXT_SET_NOTIFICATION = 2;
	private static final int CONTEXT_SET_ALARM = 3;
	private static final int CONTEXT_SHARE_ITEM = 4;
	private static final int CONTEXT_TRACK_INFO = 6;
	private static final int CONTEXT_CACHE_START = 11;
	private static final int CONTEXT_CACHE_PRELOAD = 12;
	private static final int CONTEXT_CACHE_STOP = 13;
	private static final int CONTEXT_PLAY_TRACK = 14;
	private static final int CONTEXT_RESUME_TRACK = 15;
	private static final int CONTEXT_PAUSE_TRACK = 16;
	private static final int CONTEXT_PLAY_STOP = 17;
	private static final int CONTEXT_PLAY_OVER = 18;
	private static final int CONTEXT_CACHE_DELETE = 19;

	private int toolbarSwatchColor;

	/**
	 * Last title text shown; compared with the no-track string and saved across recreation.
	 */
	private String statusText;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Content view of the info dialog; onPrepareDialog fills it from the trackInfo fields below
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched; saved in the instance state so a recreated activity
	 * can restart the fetch.
	 */
	AudioItem gettingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * volatile makes writes visible across threads; isDifferentFromLastBad7 compares uris against
	 * it, and it is saved and restored with the instance state.
	 */
	volatile String lastBad7Html;

	/**
	 * True when the track arrays need the playlist manager; it decides load versus direct build in
	 * onCreate and the save and reload in onStop and onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Checked in onServiceConnected and refreshPlaylistAdapter, which then play the first track
	 * and clear it; onCreate resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * Set while a non-configuration instance is being retained and cleared again in onPause.
	 */
	private boolean retainingInstance;

	// Views
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until the options menu is built, so showRefreshItem can only record a request before
	 * then.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner requested before the menu existed; onCreateOptionsMenu shows it once the
	 * refresh item is found.
	 */
	private boolean refreshProgressVisible;

	/**
	 * When false, onCreateOptionsMenu removes the refresh action from the menu.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the info dialog is open; its OK and cancel handlers clear it, and onCreate uses
	 * it to force a fresh playlist load.
	 */
	boolean showingTrackInfo;

	// App
	private Playlist playlist;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; almost every control
	 * path checks it for null first.
	 */
	private AudioService audioService;
	private CacheLoader cacheLoader;
	/**
	 * When it is null, the cache actions send intents to AudioCacheService instead of calling it
	 * directly.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * View references are found lazily and some are cleared in onStop, so the helpers look them up
	 * again with findViewById.
	 */
	private SeekBar seekBar;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Passed to FallbackNames when no share text can be built from a track.
	 */
	int fallbackNameRes = -1;

	/**
	 * Ringtone kind and row waiting on a permission result; -1 in both means nothing is pending,
	 * and both survive recreation through the saved state.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionExtra = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast object is reused, with its text replaced for each message instead of creating a
	 * new toast every time.
	 */
	private Toast noTrackToast = null;

	/**
	 * Tint colours for the controls; applyToolbarColors replaces these defaults from the theme or
	 * the toolbar swatch.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * serviceBinding marks a bind in progress so onStart does not bind twice before
	 * onServiceConnected sets serviceBound; onStop unbinds when either flag is set.
	 */
	private boolean cacheServiceBound;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Gate both the menu entries added in onCreateTrackMenu and the matching handlers in
	 * onContextItemSelected; all three start false.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;

	/**
	 * shareEnabled gates the per-row share entry; shareInMenu pins the share action in the toolbar
	 * or removes it.
	 */
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;

	/**
	 * Blink phase of the current-time label, flipped on every Blinker tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * On connect it takes the service from the binder, refreshes the controls, restarts blinking
	 * when paused, and syncs playlists: a service without a playlist receives this one, and a
	 * service already holding the same playlist becomes the shared object shown by the adapter.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

			serviceBound = true;
			// Runs before the playlist sync, so it compares against whatever playlist the service
			// held when it connected.
			updateSeekBar();

			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Paused) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}

			// Synchronize app playlist with audio service playlist

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one takes this playlist, starting at
				// index 0 with setAutoPlay(false).
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A pending refresh plays the first row only after the sync above, so it plays
				// from the shared playlist.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());

			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its reference until onDestroy.
		@Override public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * When bound, stores the cache service and asks it to load the named cache data file;
	 * disconnecting clears the flag and cacheLoader.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.loadCache("Audio301252_cache.dat");
		}

		@Override public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Each tick toggles the current-time label between visible and invisible; callers force it
	 * visible again after stop().
	 */
	private Blinker progressBlinker = new Blinker(new Runnable() {
		@Override public final void run() {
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
	 * Copies the service position into the bar and label, then reposts itself after 1000 ms only
	 * while the service reports playing, so polling ends by itself after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// The label shows 0:00 when the service reports -1 for the position.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds share text from the title with album, artist and year in parentheses, comma-separated
	 * and skipping empty ones, plus the uri for remote items; without a title the uri alone is
	 * used. For example title Song, no album, artist Band and year 1999 gives Song (Band, 1999).
	 * Non-empty text is wrapped in the listening_to string, and an empty result stays empty so
	 * callers can choose a fallback.
	 */
	private String listeningToText(AudioItem audioItem) {
		String text;
		if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
			text = audioItem.title;
			String album = audioItem.album;
			String artist = audioItem.artist;
			String year = audioItem.year;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			if (hasAlbum || hasArtist || hasYear) {
				text = text + " (";
				if (hasAlbum) {
					text = text + album;
					if (hasArtist) {
						text = text + ", " + artist;
					}
					if (hasYear) {
						text = text + ", " + year;
					}
				} else if (hasArtist) {
					text = text + artist;
					if (hasYear) {
						text = text + ", " + year;
					}
				} else if (hasYear) {
					text = text + year;
				}
				text = text + ")";
			}
			// Remote items get a space and their uri appended, e.g. Song (Band) followed by the
			// uri.
			if (audioItem.isRemote()) {
				if (text.length() > 0) {
					text = text + " ";
				}
				text = text + audioItem.uri;
			}
		} else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
			text = audioItem.uri;
		} else {
			text = "";
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Records the pending sound kind and row, then sets the sound at once when storage writing is
	 * already granted, or requests WRITE_EXTERNAL_STORAGE, showing a rationale dialog first when
	 * the platform suggests one. The request code equals the kind, 1 to 3, which
	 * onRequestPermissionsResult maps back to a RingtoneManager type with pendingPermissionExtra
	 * as the row.
	 */
	private void handleStorageRequest(int ringtoneType, final int position) {
		pendingPermissionType = ringtoneType;
		pendingPermissionExtra = position;
		final int requestCode = ringtoneType;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// OK requests the permission; cancel, any other button and dismissing the
						// dialog all clear the pending fields so a later result cannot act on an
						// old row.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingPermissionExtra = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio301252.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							default:
								pendingPermissionType = -1;
								pendingPermissionExtra = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionExtra = -1;
					}
				};
				String alertText = getString(R.string.file_save_permission_request);
				showConfirmDialog(alertText, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission already held: the kind maps to its RingtoneManager type, and the pending
			// fields reset because no result callback will follow.
			switch (ringtoneType) {
				case PERMISSION_REQUEST_RINGTONE:
					setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION:
					setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM:
					setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionExtra = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file with the given maximum age
	 * in milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistWithMaxAge(long milliseconds) {
		Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301252.PlaylistManager.action.LOAD", null, this, Audio301252_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301252_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS", milliseconds);
		startService(intent);
	}

	/**
	 * Clears the fetch state, then on the handler swaps the progress dialog for the info dialog.
	 * Without metadata only the item title is shown; with metadata the song title follows after a
	 * blank line and a status block lists online state, current and unique listeners, peak,
	 * maximum and bitrate.
	 */
	void showTrackInfoDialog(final AudioItem audioItem, final TrackMetadata metadata) {
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			// Posted through the main-thread handler so the dialog calls run on the UI thread
			// whichever thread calls this method.
			handler.post(new Runnable() {
				@Override public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					// The check uses identity, so only the exact object returned by
					// TrackMetadata.empty() counts as no metadata, besides null.
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					} else {
						String lineSep = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + lineSep + lineSep + metadata.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						StringBuilder sb = new StringBuilder();
						sb.append(metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
						sb.append(lineSep);
						sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSep);
						sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSep);
						sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSep);
						sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
						trackInfoShoutcast = sb.toString();
					}
					// Artist, album and year are always cleared here, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					// A fresh dialog starts at the top; a restored one uses the offset read in
					// onCreate instead.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastBad7(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Shows pause and hides play only when the caller says playing and the service holds this
	 * playlist; otherwise the reverse. Null button fields are looked up again first.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = playing && isPlayingCurrentPlaylist();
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

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; dismissing
	 * the dialog goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * False for a null uri or one equal to lastBad7Html, true otherwise; with lastBad7Html null,
	 * any non-null uri gives true.
	 */
	private boolean isDifferentFromLastBad7(String html) {
		return html != null && !html.equals(lastBad7Html);
	}

	/**
	 * Records the pending request and, after the user confirms, opens the system write-settings
	 * screen for this package; onActivityResult then continues with handleStorageRequest if the
	 * permission was granted.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int position) {
		pendingPermissionType = ringtoneType;
		pendingPermissionExtra = position;
		final int requestCode = REQUEST_CODE_WRITE_SETTINGS;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingPermissionExtra = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev710560.app784255"));
						startActivityForResult(intent, requestCode);
						break;
					default:
						pendingPermissionType = -1;
						pendingPermissionExtra = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionExtra = -1;
			}
		};
		String alertText = getString(R.string.write_settings_permission_request);
		showConfirmDialog(alertText, listener, cancelListener);
	}

	/**
	 * Hands a newly loaded playlist to the service. If the service holds an equivalent playlist,
	 * the current index is carried over, matched first by item and then by uri, so the highlighted
	 * row follows the playing track. If the service holds an unrelated playlist, nothing changes.
	 * A service with no playlist simply receives this one.
	 */
	private void applyPlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Callers assign the field before calling, so this also compares the service
				// playlist with the argument.
				boolean inCurrentPlaylist = servicePlaylist.equals(this.playlist);
				if (!inCurrentPlaylist) {
					inCurrentPlaylist = servicePlaylist.isSamePlaylist(playlist);
					if (!inCurrentPlaylist) {
						return;
					}
					AudioItem audioItem = null;
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is kept only when it points at the item the service
					// reports as current; otherwise the index is looked up in the new playlist.
					// Example: service index 3 while its current item sits at row 5 of the new
					// list gives 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							index = playlist.indexOfItem(audioItem);
							if (index == -1) {
								index = playlist.indexOfUri(audioItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// A -1 or out-of-range index leaves the new playlist's current index
					// unchanged.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The player state is recorded on the service's previous playlist object before it
				// is replaced.
				servicePlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (noTrackToast == null) {
				noTrackToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (noTrackToast != null) {
				noTrackToast.setText(message);
				noTrackToast.show();
			}
		}
	}

	/**
	 * Picks text colours for the controls: -1 means take the primary colour from the toolbar theme
	 * attribute, any other value is used directly. The secondary colour, used for inactive shuffle
	 * and repeat icons, comes from the theme and primary colour when the theme resolves, otherwise
	 * it equals primary.
	 */
	private void applyToolbarColors(int primaryTextColor) {
		int toolbarTheme;
		// If the theme attribute resolves to 0, the previous primary colour is kept.
		if (primaryTextColor == -1) {
			toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarTheme));
			}
		} else {
			primaryColor = primaryTextColor;
		}
		secondaryColor = primaryColor;
		toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, toolbarTheme), primaryColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks one row and hands it to SetRingtoneService: external storage must be mounted, the
	 * playlist and row must exist, live streams are refused, and a phone ringtone needs telephony;
	 * each failure shows a toast instead. The service receives the item, the playlist folder and
	 * the RingtoneManager type.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType) {
		boolean external = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (external) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!isCellularAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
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

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Makes the row current, gives the whole playlist to the service and starts the play action
	 * with the row index. If not yet bound, it binds with the same intent and onServiceConnected
	 * refreshes the controls; nothing is started when the adapter or the item is missing.
	 */
	private void playTrackAt(int position) {
		PlaylistAdapter adapter;
		AudioItem item = null;
		if (playlist != null) {
			// The index is set even when no item is found below, so the row can become current
			// without playback.
			playlist.setCurrentIndex(position);
		}
		adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", position);
				startService(intent);
				// Cleared because updateSeekBar refreshes the title only while this is null, so
				// the new track's title is picked up.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Lower-cases the literal, giving audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException.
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
	 * statusText is updated even when the view is missing, so the text is still saved and compared
	 * later.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Builds a playlist from the expander without calling expand, publishes it through the
	 * manager's static holder, then asks the manager to expand the four track resource arrays into
	 * it and save the result. The refresh spinner shows until PLAYLIST_EXPANDED or an expansion
	 * error arrives.
	 */
	private void queueExpandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301252.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio301252_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio301252/playlist_784255_710560_301252";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist playlist = expander.build();
		Audio301252_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID", R.array.Audio301252_track_files);
		intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio301252_track_titles);
		intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio301252_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio301252_track_types);
		intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301252_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}

	/**
	 * Creates the adapter on first use, with this activity as context, click and menu listener, or
	 * points the existing adapter at the current playlist, then scrolls to the saved row. With a
	 * refresh pending and the service ready, it plays the first track when the service is stopped,
	 * or paused on another playlist.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio301252));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null) {
				// listIndex is written by savePlaylistPosition; 0 when never saved.
				int scrollPosition = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(scrollPosition);
				}
			}

			if (refreshPending && playlist != null && audioService != null) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrackAt(0);
				} else if (audioService.isPaused() && !isCurrent) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Reads the stored mode name, defaulting to OFF, so the playlist, service and OFF fallbacks
	 * are reached only when no preferences object is returned. valueOf throws if a stored name
	 * matches no constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", Activity.MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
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
	 * Same lookup as getRepeatMode under the key PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", Activity.MODE_PRIVATE);
		if (prefs != null) {
			String modeText = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeText);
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

	/**
	 * Inactive modes show the plain shuffle icon in the secondary colour; SHUFFLE keeps the
	 * current drawable and tints it primary.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to this playlist and to the service's copy, reordering each when shuffle
	 * turns on, then updates the icon, stores the name under PLAYLIST_MODE and shows the message
	 * if any.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Only SHUFFLE reorders here; switching to SEQUENTIAL calls no reordering method.
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// Shuffle the service's copy unless it already shares this playlist's order
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", Activity.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getShuffleMode reads the new value right away.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in primary,
	 * ALL_TRACKS the repeat icon in primary.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service and this playlist, updates the icon, stores it under
	 * REPEAT_MODE and shows the message. Unlike shuffle, the service is told through its own
	 * setRepeatMode rather than through its playlist object.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", Activity.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * Returning from the write-settings screen: if the permission now holds and a request is
	 * pending, continue with the storage check; otherwise drop the pending request. Every request
	 * code also reaches the superclass.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionExtra != -1) {
					handleStorageRequest(pendingPermissionType, pendingPermissionExtra);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionExtra = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override public final void onTrackClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the long-press menu for a valid row: the title header with a track info entry, then
	 * ringtone (only with telephony), notification, alarm and share entries as their flags allow.
	 * Each entry's item id is the row position.
	 */
	@Override public final void onCreateTrackMenu(ContextMenu menu, int position) {
		AudioItem audioItem;
		if (playlist != null && playlist.isValidIndex(position)) {
			audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isCellularAvailable()) {
				menu.add(CONTEXT_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_SHARE_ITEM, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio301252_activity_title);
	}

	@Override protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared static checker with the material key.
	 */
	@Override protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override protected boolean isToolbarEnabled() {
		return true;
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons. Play gives this playlist to the service and starts it at the
	 * current index; previous and next go through the service only when it holds this playlist,
	 * otherwise they move the local cursor and redraw. The shuffle icon toggles sequential and
	 * shuffle, and the repeat icon cycles through its modes.
	 */
	@Override public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio301252.this, audioService.getClass());
					// 0 is used when there is no playlist.
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, Audio301252.this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Audio301252.this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// audioService is used without its own null check here because
				// isPlayingCurrentPlaylist already requires it.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio301252.this, audioService.getClass());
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
					startService(new Intent(audioService.getNextAction(), null, Audio301252.this, audioService.getClass()));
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
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycle: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step announced by a
				// toast.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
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
	 * Reads the action from the group id and the row from the item id, as set in
	 * onCreateTrackMenu. Every known group reports handled even when its guards skip the work;
	 * unknown groups and position -1 go to the superclass.
	 */
	@Override public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int menuGroup = item.getGroupId();
		int position = item.getItemId();
		if (position != -1) {
			switch (menuGroup) {
				// Only the item is remembered and the progress dialog opened; onPrepareDialog
				// starts the actual fetch.
				case CONTEXT_TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							gettingTrackItem = audioItem;
							showDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
					handled = true;
					break;
				case CONTEXT_SET_RINGTONE:
					if (ringtoneEnabled) {
						// Sound actions first need write-settings (checked only on API 23 and
						// later), then storage permission; either step may wait on a dialog and
						// resume from a result callback.
						if (canWriteSettings()) {
							handleStorageRequest(PERMISSION_REQUEST_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
						}
					}
					handled = true;
					break;
				case CONTEXT_SET_NOTIFICATION:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							handleStorageRequest(PERMISSION_REQUEST_NOTIFICATION, position);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, position);
						}
					}
					handled = true;
					break;
				case CONTEXT_SET_ALARM:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							handleStorageRequest(PERMISSION_REQUEST_ALARM, position);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, position);
						}
					}
					handled = true;
					break;
				case CONTEXT_SHARE_ITEM:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String text = listeningToText(audioItem);
								// An item yielding no text gets the fallback name instead.
								if (text.length() == 0) {
									text = getString(R.string.listening_to, FallbackNames.getName(this, fallbackNameRes));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					handled = true;
					break;
				case CONTEXT_CACHE_START:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Cache downloads skip items that are not downloadable and live
							// streams. With the cache service bound it is called directly;
							// otherwise a DOWNLOAD intent starts it, with AUTOPLAY true here and
							// false for preload, matching the third startDownload argument.
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, true);
								} else {
									Intent intent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", true);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					handled = true;
					break;
				// Preload differs from start only in the autoplay flag and in sending no analytics
				// calls.
				case CONTEXT_CACHE_PRELOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, false);
								} else {
									Intent intent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					handled = true;
					break;
				case CONTEXT_CACHE_STOP:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Stopping a download needs the bound cache service; without it
							// nothing happens.
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					handled = true;
					break;
				case CONTEXT_CACHE_DELETE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								// Delete works bound or not, through a DELETE intent when unbound.
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				case CONTEXT_PLAY_TRACK:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				// Resume takes the same playTrackAt path as play.
				case CONTEXT_RESUME_TRACK:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case CONTEXT_PAUSE_TRACK:
					// If this track is playing, pause
					if (audioService != null && playlist != null) {
						// Pause and stop act only when the service holds this playlist and the row
						// is its current one; other rows are ignored.
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrent) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;
				case CONTEXT_PLAY_STOP:
					// If this track is playing, stop
					if (audioService != null && playlist != null) {
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrent) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;
				case CONTEXT_PLAY_OVER:
					// If this track is playing, go back to the beginning; reset the cached position too
					boolean handledWithAudioService = false;
					// Rank 0 is written for the row's uri whether or not it is playing; only the
					// current row also seeks the player to 0. The list redraws when either
					// happened.
					if (audioService != null && playlist != null) {
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrent) {
							handledWithAudioService = true;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemRank(playlist.getUri(position), 0);
							}
						} else if (audioCacheService != null) {
							audioCacheService.setItemRank(playlist.getUri(position), 0);
							handledWithAudioService = true;
						}
						if (handledWithAudioService) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
			}
		}
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Inflates the control bar, wires its buttons to onClick, sets up the list and restores dialog
	 * and menu state, then obtains the playlist: expandable ones are loaded through the manager
	 * unless a load is already running, and plain ones are built from resources synchronously.
	 * Finally it ties volume keys to the music stream and applies theme colours.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio301252_activity_title);

		ViewStub section = (ViewStub) findViewById(R.id.music_controls);
		if (section != null) {
			section.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout instead of replacing
			// it.
			section.setInflatedId(View.NO_ID);
			View view = section.inflate();
			if (view == null) {
				section.setVisibility(View.GONE);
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list must exist in audio_main; later code uses recyclerView without null checks.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoringTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch or an open info dialog means track info is being restored, which
			// forces a zero max age below.
			restoringTrackInfo = gettingTrackItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Stored under the StartProgressWhenActionReady key; the spinner reappears once
			// onCreateOptionsMenu finds the refresh item.
			refreshProgressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshPending = false;
		// When a load is already running, no new request is sent; the running load's broadcast is
		// left to deliver the playlist.
		if (!Audio301252_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio301252_track_types, R.array.Audio301252_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Reload a stored playlist that is at most one day old, or always while track info is pending
				long maxAge = showingTrackInfo || restoringTrackInfo ? 0 : 86400000L;
				loadPlaylistWithMaxAge(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio301252/playlist_784255_710560_301252";
				// Non-expandable tracks are expanded in place from the four resource arrays and
				// shown immediately, with no manager round trip.
				expander = expander.expand(this, R.array.Audio301252_track_files, R.array.Audio301252_track_titles, R.array.Audio301252_track_descriptions, R.array.Audio301252_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// A fresh start during a running load has no saved flags, so expandability is computed
			// here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio301252_track_types, R.array.Audio301252_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio301252_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.showAd(this, adLayout, AdOptions.Style.DEFAULT);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks for the theme-derived colour; onToolbarSwatchReady may apply a swatch later.
		applyToolbarColors(-1);
	}

	/**
	 * Builds the info dialog around a freshly inflated view kept in trackInfoView, or an
	 * indeterminate progress dialog whose cancel aborts the running info task. Contents are filled
	 * in onPrepareDialog before each showing.
	 */
	@Override protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		switch (dialogId) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						// Cancel tidies up only when a task exists; otherwise the dialog just
						// closes.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	/**
	 * Pins or removes the share action, keeps the refresh action only when needed, and shows a
	 * spinner that was requested before the menu existed.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInMenu) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressVisible) {
				showRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Stops blinking, cancels any running info fetch and drops the service reference; unbinding
	 * and receiver cleanup happen in onStop.
	 */
	@Override protected void onDestroy() {
		super.onDestroy();

		if (progressBlinker != null) {
			progressBlinker.stop();
		}

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
	}

	/**
	 * Repeat items apply only with a playlist; shuffle items apply but stay unhandled, so the
	 * superclass also receives them.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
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
			case R.id.share:
				// Share prefers the service's now-playing text plus the remote uri; without a
				// service track it uses this playlist's current row, and otherwise the fallback
				// name.
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					// The no-track placeholder is never shared as a title.
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					shareText = listeningToText(audioItem);
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, FallbackNames.getName(this, fallbackNameRes));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				// The scroll row is saved before expanding so refreshPlaylistAdapter can restore
				// it.
				savePlaylistPosition();
				queueExpandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the first fully visible row, the player state and the current track before the
	 * activity leaves the foreground.
	 */
	@Override protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, fills the title and shows each optional section (artist, album, year,
	 * stream status, description) only when its text is non-empty. For the progress dialog, starts
	 * the fetch that suits the item: metadata for live streams, tag reading from an asset or a
	 * file otherwise.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						// An empty title shows the no-title string.
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
				View artistSep = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.VISIBLE);
					}
					if (artistSep != null) {
						artistSep.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.GONE);
					}
					if (artistSep != null) {
						artistSep.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View collectionHeader = trackInfoView.findViewById(R.id.album_heading);
				View collectionSep = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (collectionHeader != null) {
						collectionHeader.setVisibility(View.VISIBLE);
					}
					if (collectionSep != null) {
						collectionSep.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (collectionHeader != null) {
						collectionHeader.setVisibility(View.GONE);
					}
					if (collectionSep != null) {
						collectionSep.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeader = trackInfoView.findViewById(R.id.year_heading);
				View yearSep = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.VISIBLE);
					}
					if (yearSep != null) {
						yearSep.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.GONE);
					}
					if (yearSep != null) {
						yearSep.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastSep = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.VISIBLE);
					}
					if (shoutcastSep != null) {
						shoutcastSep.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.GONE);
					}
					if (shoutcastSep != null) {
						shoutcastSep.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
				View descriptionSep = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeader != null) {
						descriptionHeader.setVisibility(View.VISIBLE);
					}
					if (descriptionSep != null) {
						descriptionSep.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved offset is applied after the new text has been
							// laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeader != null) {
						descriptionHeader.setVisibility(View.GONE);
					}
					if (descriptionSep != null) {
						descriptionSep.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			final AudioItem audioItem;
			if (gettingTrackItem != null) {
				audioItem = gettingTrackItem;
				// Live streams fetch metadata only when the uri differs from lastBad7Html;
				// otherwise the info dialog opens at once with empty metadata.
				if (audioItem.type.isLiveStream()) {
					if (isDifferentFromLastBad7(audioItem.uri)) {
						gettingTrackItem = audioItem;
						TrackInfoTask.Listener callback = new ResolveCallback(this, audioItem);
						MetadataTask metadataTask = new MetadataTask(callback);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfoDialog(audioItem, TrackMetadata.empty());
					}
				} else {
					gettingTrackItem = audioItem;
					TrackInfoListener listener = new TrackInfoLoadedListener(this, audioItem);
					// Assets are opened by path, prefixed with the playlist folder when one is
					// set; folder music and uri a.mp3 open music/a.mp3.
					if (audioItem.isAsset()) {
						AssetInfoTask infoTask = new AssetInfoTask(listener);
						trackInfoTask = infoTask;
						AssetFileDescriptor fd;
						try {
							String path = audioItem.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							if (assetFolder != null && !"".equals(assetFolder)) {
								path = assetFolder + "/" + path;
							}
							fd = getAssets().openFd(path);
							infoTask.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;
							if (handler != null) {
								handler.post(new TrackInfoFallbackTask(this, audioItem));
							}
						}
					} else {
						FileInfoTask infoTask = new FileInfoTask(listener);
						trackInfoTask = infoTask;
						infoTask.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				// With no item to fetch, TrackInfoErrorTask is posted.
				if (handler != null) {
					handler.post(new TrackInfoErrorTask(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes; any mode other
	 * than SEQUENTIAL counts as shuffle on.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		boolean isShuffle;
		boolean selected;
		Playlist.RepeatMode repeatMode;
		int itemId;
		MenuItem menuItem;
		SubMenu subMenu;
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				isShuffle = getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL;
				itemId = isShuffle ? R.id.shuffle_mode_on : R.id.shuffle_mode_off;
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					selected = true;
					menuItem.setChecked(selected);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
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
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					selected = true;
					menuItem.setChecked(selected);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 set the matching sound for the pending row when the first result is granted; an
	 * empty result array does nothing. The pending fields reset in every case.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtoneFromItem(pendingPermissionExtra, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			case PERMISSION_REQUEST_NOTIFICATION:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtoneFromItem(pendingPermissionExtra, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			case PERMISSION_REQUEST_ALARM:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtoneFromItem(pendingPermissionExtra, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionType = -1;
		pendingPermissionExtra = -1;
	}

	/**
	 * An expandable playlist is refreshed on return: stored status EXPANDED re-expands it, SAVED
	 * reloads a copy at most 86400000 ms (24 x 60 x 60 x 1000) old.
	 */
	@Override protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio301252_PlaylistManager.readStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				queueExpandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}

	/**
	 * Pending permission fields are restored here rather than in onCreate; -1 when absent.
	 */
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		pendingPermissionExtra = savedInstanceState.getInt("PendingPermissionExtra", -1);
		pendingPermissionType = savedInstanceState.getInt("PendingPermissionType", -1);
	}

	@Override protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves everything onCreate and onRestoreInstanceState restore: pending permission, the item
	 * being fetched, dialog texts and scroll offset, menu flags and title.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("PendingPermissionExtra", pendingPermissionExtra);
		outState.putInt("PendingPermissionType", pendingPermissionType);
		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view and written only while the dialog shows;
		// otherwise onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressVisible);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to AudioService unless bound or binding, registers each of the three receivers once,
	 * and refreshes the seek bar from whatever service state is known.
	 */
	@Override protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev710560.app784255.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register broadcast receivers if necessary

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
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.Audio301252.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev710560.app784255.Audio301252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev710560.app784255.Audio301252.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev710560.app784255.Audio301252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev710560.app784255.Audio301252.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateSeekBar();	// Initializes total/current time
	}

	/**
	 * Saves an expandable playlist unless a save is running, cancels the cache sync, unbinds,
	 * unregisters the receivers and drops view references so they are looked up again.
	 */
	@Override protected void onStop() {
		super.onStop();

		// Save if necessary (see similar code in onRestart for reload)

		if (playlistExpandable && !Audio301252_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind service if necessary

		if (serviceBound || serviceBinding) {
			// Both flags are cleared afterwards so the next onStart binds again.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister receivers if necessary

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
		// Also clears refreshProgressVisible, so a pending spinner request does not carry into the
		// next start.
		hideRefreshItem();
	}

	/**
	 * A primary of -1 leaves the control bar background alone; the secondary value goes to
	 * applyToolbarColors, where -1 again means use the theme.
	 */
	@Override protected void onToolbarSwatchReady(int primary, int secondary) {
		if (primary != -1) {
			toolbarSwatchColor = primary;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColors(secondary);
	}

	@Override protected void onUserLeaveHint() {
	}

	@Override protected void setContentView() {
		int layoutId = R.layout.audio_main;
		setContentView(layoutId);
	}

	/**
	 * The playlist travels through the manager's static holder, set before the SAVE request
	 * because only the file name is in the intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301252.PlaylistManager.action.SAVE", null, Audio301252.this, Audio301252_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301252_playlist.json");
		Audio301252_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * False whenever the service or the playlist is null.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Below API 23 writing settings needs no runtime grant, so this is always true there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Any phone type other than PHONE_TYPE_NONE counts as cellular.
	 */
	private boolean isCellularAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Swaps the refresh item for a progress view when the item exists; otherwise records the
	 * request for onCreateOptionsMenu.
	 */
	private void showRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshProgressVisible = false;
		} else {
			refreshProgressVisible = true;
		}
	}

	/**
	 * Restores the plain refresh item and clears any recorded spinner request.
	 */
	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshProgressVisible = false;
	}

	/**
	 * Looks up the seek bar again and, only when the service holds this playlist, enables it and
	 * copies duration, position and total time from the service, starting the once-a-second poll
	 * while playing. A new change listener sends user drags to the service, and the buttons follow
	 * isPlaying. Otherwise the bar is disabled.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					if (trackTitleView == null) {
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}

					int position = audioService.getPosition();
					// A -1 position, and below a -1 duration, shows as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							// The label follows the drag even when the service holds another
							// playlist, though no seek is sent then.
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override public void onStartTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * A -1 from findFirstCompletelyVisibleItemPosition, meaning no row is fully visible, is stored
	 * as 0.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollPosition == -1) {
				scrollPosition = 0;
			}
			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", scrollPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
}
