/*
 * Drives an audio playlist screen with a list of tracks, a player bar (play, pause, previous,
 * next, shuffle, repeat, seek bar) and per-track context menus for info, caching, ringtones and
 * sharing. The playlist is built from resource arrays in onCreate or, when expandable, loaded or
 * expanded by a playlist-manager service that answers with broadcasts to PlaylistManagerReceiver.
 * Playback runs in a bound AudioService: onStart binds and registers receivers, onServiceConnected
 * reconciles the two playlists, AudioServiceReceiver mirrors player state into the views, and
 * onStop saves, unbinds and unregisters. Shuffle and repeat modes persist in SharedPreferences.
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

public class Audio301250 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	/**
	 * Track-info dialog state. showTrackInfo fills these strings, onPrepareDialog copies them into
	 * the dialog, and onSaveInstanceState/onCreate carry them across recreation, so a dialog open
	 * at rotation can be shown again with the same text and scroll offset. showingTrackInfo stays
	 * true until the dialog's OK button or cancel clears it.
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
	 * Item whose info is being fetched; non-null means a fetch is under way. It is saved as a
	 * Parcelable, and in onCreate a non-null value counts as haveInfo, which makes the saved
	 * playlist load with a maximum age of 0. trackInfoTask is the running task, cancelled by the
	 * progress dialog's cancel listener and by onDestroy.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * isNewHtml compares a live-stream uri against this value; when they are equal,
	 * onPrepareDialog skips the metadata fetch and shows the item with empty metadata. volatile
	 * makes a write from any thread visible to later reads on the main thread.
	 */
	volatile String lastBadHtml;
	private CacheLoader trackInfoLoader;

	/**
	 * Passed to FallbackNames.getName to build share text when neither the player nor the track
	 * yields a label.
	 */
	int fallbackLabelId = -1;

	/**
	 * True when the track resources must be expanded by the playlist-manager service. It decides
	 * whether onStop saves the playlist, whether onRestart reloads it, and is saved across
	 * recreation because onCreate skips recomputing it while the manager is still loading.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshList or onServiceConnected starts track 0 and then clears it; onCreate
	 * resets it to false.
	 */
	private boolean pendingAutoPlay;
	/**
	 * pendingRequestCode and pendingTrackMode carry a ringtone, notification or alarm request
	 * across the permission dialogs and the system settings screen. pendingTrackMode holds the
	 * track index. -1 in either means nothing is pending, and both are saved and restored across
	 * recreation.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackMode = -1;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared by onPause.
	 */
	private boolean retainingInstance;

	private static boolean firstLaunch = true;
	/**
	 * Static, so one helper is shared by every instance; isParentReachable asks it whether the
	 * parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker baseHelper = new MivorioActivity.ParentChecker();

	// The view
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Menu items get saved so we can animate the refresh action.
	private MenuItem refreshMenuItem;

	// Player GUI stuff
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Players
	private Playlist playlist;
	/**
	 * Replaced in onStart by the player type stored in PodcastPreferences.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	/**
	 * serviceBound turns true when the connection callback runs; bindRequested turns true as soon
	 * as bindService is called. Checking both in onStart and playTrackAt keeps a second bind from
	 * starting while the first is still pending, and onStop unbinds when either is set and then
	 * clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;

	// Dialog views
	private View trackInfoView;
	/**
	 * Created lazily by showToast and reused, so each new message is set as text on the same
	 * Toast.
	 */
	private Toast toast = null;
	private int activeTint = 0xdfffffff; // 87% White
	private int inactiveTint = 0xdfffffff; // 87% White
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. The receivers
	 * compare it with the no_track string to decide whether to clear the title, and it is saved so
	 * onCreate can restore the title.
	 */
	private String statusText;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * progressPending records a refresh animation requested before the refresh menu item existed,
	 * so onCreateOptionsMenu can start it later. needRefreshAction decides whether the refresh
	 * item stays in the menu. Both are saved across recreation.
	 */
	private boolean progressPending;
	private boolean needRefreshAction;
	private int toolbarColor;

	// Seek bar blinker
	private boolean blinkOn = false;
	/**
	 * Each tick flips currentTimeView between visible and invisible, making the time label blink
	 * while paused. Callers that stop the blinker also set the label VISIBLE, because stopping
	 * between ticks could leave it hidden.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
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

	// Periodically update the Seekbar position.
	private final Handler handler = new Handler();
	/**
	 * Polls the service position and reposts itself after 1000 ms only while the service reports
	 * playing, so the chain ends on its own when playback pauses or stops. updateSeekBar starts
	 * the chain. The repost goes through seekBar, so the chain also ends once onStop clears
	 * seekBar to null.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();

				// getPosition returns -1 when there is no position, and the label then shows 0:00
				// instead of a formatted time.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				// If we are no longer playing, we can return without scheduling
				// another update.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Screen rotation read from the default display in onCreate; stays -1 if no display is
	 * returned.
	 */
	private int lastRotation = -1;

	/**
	 * Builds the share label for a track. With a title, the artist, album and year that are
	 * present are joined in parentheses, and a remote item gets its uri appended. Example: title
	 * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", and for a remote item
	 * "Song (A, 1999) " followed by the uri. Without a title the uri alone is used, with no
	 * parentheses and no second uri. An empty result returns "" so callers can switch to the
	 * fallback name.
	 */
	private String trackLabel(AudioItem item) {
		String trackText = "";

		if (item != null) {
			trackText = item.title;
			// If the Title is missing, use the URL.
			if (trackText == null || trackText.length() <= 0) {
				if (item.uri != null && item.uri.length() > 0) {
					trackText = item.uri;
				} else {
					trackText = "";
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					String fullText = trackText;
					fullText += " (";
					if (haveArtist) {
						fullText += artist;
						if (haveAlbum) {
							fullText += ", " + album;
						}
						if (haveYear) {
							fullText += ", " + year;
						}
					} else if (haveAlbum) {
						fullText += album;
						if (haveYear) {
							fullText += ", " + year;
						}
					} else if (haveYear) {
						fullText += year;
					}
					trackText = fullText + ")";
				}

				if (item.isRemote()) {
					if (trackText.length() > 0) {
						trackText += " ";
					}
					trackText += item.uri;
				}
			}
		}
		// A non-empty label is wrapped in the listening_to format string.
		if (trackText.length() == 0) {
			return "";
		}
		return getString(R.string.listening_to, trackText);
	}

	/**
	 * Receives player broadcasts registered in onStart. Every action is ignored unless this
	 * activity's playlist is the one the service holds, so another screen's playback never changes
	 * this player bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.STATE");
					intent.getIntExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
					// valueOf throws IllegalArgumentException for a state name that is not a
					// PlaybackState constant, and NullPointerException when the extra is missing.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
						// Paused keeps the pause state visible by blinking the elapsed time.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						case Playing:
							// updateSeekBar reads duration and position again and restarts the
							// one-second progress chain for the new playing state.
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Stopped:
							// onStop clears seekBar, so it is looked up again before being reset
							// to 0.
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// A stopped player clears the title unless it already shows the
							// no_track text, which is kept.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						// While a track prepares, the title shows the service's now-playing text
						// and the pause button shows at once, before the first Playing broadcast
						// arrives.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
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

					// After any state change the rows are redrawn so the list marks the current
					// track's new state.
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
					String newTitle = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.NOW_PLAYING_TEXT");
					// An empty or missing title becomes the no_track text. If the service is
					// stopped and the title is not already no_track, the incoming text is replaced
					// by an empty title instead, matching what the Stopped branch shows.
					if (newTitle == null || newTitle.length() == 0) {
						newTitle = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							newTitle = "";
						}
					}
					setTrackTitle(newTitle);
				} else if (!"com.mivorio.dev710560.app784255.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev710560.app784255.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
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
			String action = intent.getAction();
			if (!"com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev710560.app784255.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the playlist-manager service's replies. PLAYLIST_LOADED and PLAYLIST_EXPANDED
	 * install the new playlist, PLAYLIST_NOT_LOADED falls back to expanding from resources, and
	 * ERROR stops the refresh animation when expanding failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app784255.Audio301250.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, because it compares against the
				// old playlist. It is also true when the service has no playlist, so a service
				// without a list receives the new one.
				boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes come from the stored preferences and overwrite whatever the loaded
				// playlist carried, so the user's last choice wins.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio301250_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is saved again at once; the expanded branch below skips
					// this because expandPlaylist asks the manager to save after expanding.
					savePlaylist();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// Restores the paused blink for a list that is already paused in the service,
					// since no new Paused broadcast will arrive.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev710560.app784255.Audio301250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing saved could be loaded, so the playlist is rebuilt from the resource
				// arrays; the reply comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.mivorio.dev710560.app784255.Audio301250.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio301250_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Stops the spinner even when the expanded playlist is null, so it cannot keep
				// running after the reply.
				stopRefreshAnimation();
			} else if (!"com.mivorio.dev710560.app784255.Audio301250.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev710560.app784255.Audio301250.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status string that is not a
					// PlaylistStatus constant.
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

	// Hands the new playlist to the audio service, carrying over the current track and playback state.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem trackItem = audioService.getCurrentItem();
						if (trackItem != null) {
							index = newPlaylist.indexOfItem(trackItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(trackItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Carries the service's playing/paused/stopped state over so the new playlist's
				// rows show it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Stores the pending code and track index first, so the rationale dialog and
	 * onRequestPermissionsResult can finish the request later. When the storage permission is
	 * missing, it either shows a rationale dialog whose OK button asks the system, or asks
	 * directly. When it is already granted, requestCode 1, 2 or 3 (the REQUEST_CODE_SET_* values)
	 * picks the ringtone type at once and the pending values are cleared.
	 */
	private void requestStoragePermission(final int requestCode, int mode) {
		pendingRequestCode = requestCode;
		pendingTrackMode = mode;
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// showConfirmDialog passes this one listener for both buttons, so any
						// button other than OK lands in default and drops the pending request.
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio301250.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackMode = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackMode = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, dialogListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				case 1:
					setRingtone(mode, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(mode, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(mode, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackMode = -1;
		}
	}

	/**
	 * Asks the playlist-manager service to load the saved JSON playlist, passing expireInMsecs as
	 * the maximum age. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long expireInMsecs) {
		Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301250.PlaylistManager.action.LOAD", null, this, Audio301250_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301250_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS", expireInMsecs);
		startService(intent);
	}

	/**
	 * Clears the in-progress fields and posts the dialog work to the handler, which was created
	 * with the activity on the main thread, so this may be called from a task callback. With
	 * metadata, the title gets the current song after two line separators, and the stream block
	 * lists online status, current and unique listeners, peak and maximum listeners, and bitrate.
	 * Artist, album and year are blanked, so onPrepareDialog hides those sections.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata result) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Dismisses and discards the progress dialog so the next showDialog creates a
					// fresh one.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String nl = System.getProperty("line.separator");
					if (result == null || result == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + nl + nl + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl
								+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl
								+ getString(R.string.metadata_peak_listeners, result.peakListeners) + nl
								+ getString(R.string.metadata_max_listeners, result.maxListeners) + nl
								+ getString(R.string.metadata_bitrate, result.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Shuffles the local playlist when turning shuffle on, then the service's copy only when
	 * playlist is null or hasSameOrder reports a different order, so a service list already in the
	 * local order keeps it. The mode is saved with commit, which writes synchronously, and the
	 * toast appears only for a non-empty message; menu callers pass null to stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		Playlist servicePlaylist = null;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Save the preference
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE only changes the tint; SEQUENTIAL and any other value also reset the icon and use
	 * the dimmer inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SHUFFLE:
					button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Icon and tint per repeat mode: OFF and unknown values use the plain repeat icon in the
	 * inactive tint, ONE_TRACK the repeat-one icon in the active tint, ALL_TRACKS the plain icon
	 * in the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service, the local playlist, the indicator and the stored preference,
	 * so getRepeatMode returns it on the next read.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		// Save the preference
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Builds an OK/Cancel dialog with one listener for both buttons; dismissing it with back or an
	 * outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when the service is playing this activity's playlist;
		// playing another list shows play here. Exactly one of the two buttons is visible after
		// each call.
		boolean showPause = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
	 * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null uri counts as new.
	 */
	private boolean isNewHtml(String newHtml) {
		return (newHtml != null && !newHtml.equals(lastBadHtml));
	}

	// Asks the user to allow this app to modify system settings, which is needed to set a ringtone.
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackMode = trackIndex;
		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev710560.app784255"));
						startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackMode = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackMode = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, dialogListener, cancelListener);
	}

	private void showToast(String message) {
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

	/**
	 * -1 means derive the active tint from the toolbar theme's text colour; any other value is
	 * used as given. -1 is also the bit pattern of opaque white (0xFFFFFFFF), so an opaque white
	 * text colour takes the theme path. The inactive tint is the theme's secondary text colour
	 * relative to the active one, or equal to it without a toolbar theme.
	 */
	private void applyThemeColors(int defaultColor) {
		if (defaultColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarTheme));
			}
		} else {
			activeTint = defaultColor;
		}
		inactiveTint = activeTint;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, toolbarTheme), activeTint);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeTint);
		}

		TextView t = (TextView)findViewById(R.id.time_current);
		if (t != null) {
			t.setTextColor(activeTint);
		}

		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start in the inactive tint; the update*Indicator methods switch them
		// to the active tint when the mode is on.
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		t = (TextView)findViewById(R.id.time_total);
		if (t != null) {
			t.setTextColor(activeTint);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * for a ringtone a phone radio. Each failure shows its own long toast. Only when all pass is
	 * SetRingtoneService started with the item, the playlist folder and the ringtone type.
	 * getRingtoneTypeName throws for any type other than the three RingtoneManager types callers
	 * pass.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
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

	/**
	 * Looks up the view lazily because it may not exist before the controls stub is inflated.
	 */
	private void setTotalTimeText(String message) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(message);
		}
	}

	/**
	 * Marks the track current, looks it up through the adapter, and returns quietly if the item or
	 * the service is missing. The service gets this playlist with autoplay off and a play intent
	 * carrying the index. trackTitleView is cleared so the next updateSeekBar reloads the
	 * now-playing text. If the service is not bound yet, it binds with the same intent and
	 * onServiceConnected refreshes the seek bar; otherwise the seek bar is refreshed now.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent pintent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			pintent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", trackIndex);
			startService(pintent);
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(pintent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Lazy lookup, like setTotalTimeText, because onStop and the receivers may call this before
	 * the view is found.
	 */
	private void setCurrentTimeText(String message) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(message);
		}
	}

	/**
	 * Background pass over the playlist that reconciles each track's cache entry with the file on
	 * disk and with the player's state. doInBackground returns whether any entry changed, and
	 * onPostExecute redraws the list only when it did and the task was not cancelled. isCancelled
	 * is checked per track, so the cancel(true) in onStop ends the loop early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio301250 owner;

		@Override
		protected Object doInBackground(Object[] objects) {
			boolean changed = false;
			if (owner.playlist != null && owner.cacheService != null) {
				boolean deleteWhenDone = CacheSettings.isCachingEnabled();
				boolean startDownloads = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					// currentServiceItem is AudioItem.empty() when the service is on another list,
					// so no track matches it and every PLAYING or STREAMING entry is set to
					// STOPPED.
					boolean wasPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentServiceItem = wasPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int numItems = owner.playlist.size();
					for (int i = 0; i < numItems; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.matches(currentServiceItem);

							// The item must already be in the cache to be deleted
							if (owner.cacheService.hasItem(uri)) {
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								// A completed item stays complete only while its cached file still exists
								// and deleting when done is enabled.
								if (cacheItem.complete) {
									boolean cachedFile = false;
									if (deleteWhenDone) {
										if (owner.cacheService != null && uri != null && uri.length() > 0) {
											File f = new File(owner.cacheService.getItemPath(uri));
											cachedFile = f.exists();
										}
									}

									if (!cachedFile) {
										owner.cacheService.setItemComplete(uri, false);
										changed = true;
									}
								}
								// Start planned caching
								CacheItem.CacheState initialState = cacheItem.state;
								// Queued entries start downloading only with auto-download on and
								// for downloadable, non-live items; the two false arguments match
								// the DOWNLOAD_TO_CACHE menu action.
								if (startDownloads && initialState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.cacheService.startDownload(item.uri, false, false);
									}
								} else if (initialState == CacheItem.CacheState.PLAYING || initialState == CacheItem.CacheState.STREAMING) {
									// If it's anything other than the current item being played, it
									// should be marked as Stopped, since it can't be playing.
									if (!wasPlaying || !isCurrentItem) {
										owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The playing track's status mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. This runs whether or not the
							// track has a cache entry.
							if (wasPlaying && isCurrentItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int numItems = owner.playlist.size();
					for (int i = 0; i < numItems; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							// The item must already be in the cache to be deleted
							if (owner.cacheService.hasItem(uri)) {
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								if (cacheItem.complete) {
									boolean cachedFile = false;
									if (deleteWhenDone) {
										if (owner.cacheService != null && uri != null && uri.length() > 0) {
											File f = new File(owner.cacheService.getItemPath(uri));
											cachedFile = f.exists();
										}
									}

									if (!cachedFile) {
										owner.cacheService.setItemComplete(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.cacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object o) {
			// The Boolean is unboxed; doInBackground always returns a non-null Boolean, so this
			// cannot be null.
			Boolean changed = (Boolean)o;
			if (!isCancelled() && changed) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Lower-cases the fixed type word, giving "audio_event".
	 */
	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other value, so a wrong type fails at once rather than producing a null message.
	 */
	private String getRingtoneTypeName(int type) {
		String message = null;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				message = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				message = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				message = getString(R.string.ringtone);
				break;
		}

		if (message != null) {
			return message;
		} else {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * statusText is set even when no title view exists yet, so onSaveInstanceState still saves the
	 * latest text.
	 */
	private void setTrackTitle(String message) {
		statusText = message;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	/**
	 * Builds an expander carrying the stored modes and this class's name, and registers its
	 * playlist with the manager before starting the EXPAND service. The resource array ids tell
	 * the service which files, titles, descriptions and types to expand, and SAVE_AFTER_EXPANDING
	 * asks it to write the JSON file afterwards. The spinner runs until PLAYLIST_EXPANDED, an
	 * ERROR_EXPANDING status or onStop stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301250.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio301250_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio301250/playlist_784255_710560_301250";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio301250_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID", R.array.Audio301250_track_files);
		intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio301250_track_titles);
		intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio301250_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio301250_track_types);
		intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301250_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time and later swaps its playlist, so rows stay attached to
	 * the same RecyclerView. The list then scrolls to the first row saved by savePlaylistPosition
	 * (0 if none).
	 */
	private void refreshList() {
		if (recyclerView != null) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio301250));
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				int firstItem = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(firstItem);
				}
			}

			// A pending auto-play starts track 0 only when the service is stopped, or paused on a
			// different list, so a list already paused in the service keeps its place. The flag is
			// cleared whether or not playback started, but only once a service and playlist exist.
			if (pendingAutoPlay && playlist != null && audioService != null) {
				boolean listIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !listIsPlaying) ) {
					// Either playback ended, or a paused track that's not from this playlist
					playTrackAt(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * getString falls back to OFF when nothing is stored, so mode is non-null whenever prefs
	 * exists and the playlist/service/OFF chain applies only without prefs. A stored name that is
	 * not a RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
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
	 * Same lookup as getRepeatMode, defaulting to SEQUENTIAL, with the same throw on a stored name
	 * that is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString(PREF_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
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
	 * Saves the first fully visible row into the activity's own preferences (getPreferences),
	 * separate from the named file that holds the modes. NO_POSITION, for example an empty list or
	 * a row taller than the screen, is stored as 0. Player state and current index are written too
	 * when a playlist exists.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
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
	 * True only when both exist and the service holds the same list as this activity; most
	 * player-bar actions go through this check.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before Android 6.0 (API 23) there is no runtime modify-settings right, so writing is
		// treated as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * PHONE_TYPE_NONE marks a device without a phone radio, which gets no ringtone option. Without
	 * a TelephonyManager the device is assumed to have one.
	 */
	private boolean hasCellularPhone() {
		boolean hasPhone = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasPhone;
	}

	/**
	 * Shows the spinner in place of the refresh icon; if the menu has not been created yet,
	 * progressPending lets onCreateOptionsMenu start it.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Clears progressPending even without a menu item, so a stopped spinner is not started again
	 * when the menu is next created.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressPending = false;
	}

	/**
	 * The seek bar is looked up again on every call because onStop clears it. It stays disabled
	 * unless the service plays this list. Otherwise max becomes the duration, position and times
	 * are refreshed (-1 shown as 0:00), and the one-second progress chain starts while playing.
	 * The listener seeks only for touches by the user and only on the current list, but the time
	 * label follows the drag either way.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// A cleared title view (see playTrackAt and onStop) is the signal to reload
					// the now-playing text.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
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

					// Update the play position every second while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Registers the playlist with the manager, then starts the SAVE service; its PLAYLIST_SAVED
	 * reply changes nothing here.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301250.PlaylistManager.action.SAVE", null, this, Audio301250_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301250_playlist.json");
		Audio301250_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
		if (position >= 0) {
			playTrackAt(position);
			analyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasCellularPhone()) {
				menu.add(GROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(GROUP_SET_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(GROUP_SET_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio301250_activity_title);

		// The player controls are inflated from a stub. The inflated id -1 equals View.NO_ID, so
		// the inflated view keeps the id from its own layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// A fetch still running or a dialog still open at recreation counts as haveInfo, which
		// below makes the saved playlist load with a maximum age of 0.
		boolean haveInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			haveInfo = gettingTrackInfo != null ? true : showingTrackInfo;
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
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingAutoPlay = false;
		// When the manager is idle, an expandable list is loaded from the saved file, accepted if
		// younger than 86,400,000 ms (24 × 60 × 60 × 1000, one day) or 0 after track info. A fixed
		// list is built from the resource arrays at once. While the manager is still loading, no
		// new request is made and the result arrives later as a broadcast.
		if (!Audio301250_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio301250_track_types, R.array.Audio301250_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// If we haven't just shown track info, refresh the playlist.
				long msecsValid = 86400000;
				if (showingTrackInfo) {
					msecsValid = 0;
				} else if (haveInfo) {
					msecsValid = 0;
				}
				loadPlaylist(msecsValid);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio301250/playlist_784255_710560_301250";
				Playlist.PlaylistExpander resourceExpander = expander.expand(this, R.array.Audio301250_track_files, R.array.Audio301250_track_titles, R.array.Audio301250_track_descriptions, R.array.Audio301250_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// On a recreation the expandable flags were already restored from the bundle, so they
			// are recomputed only on a first launch.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio301250_track_types, R.array.Audio301250_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio301250_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Use the hardware volume keys on this activity to control the media stream volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.showAd(this, linearLayout, AdOptions.Style.DEFAULT);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Theme colours are used until onToolbarSwatchReady supplies real ones.
		applyThemeColors(-1);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio301250_activity_title);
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

	/**
	 * Delegates to the shared static helper.
	 */
	@Override
	protected boolean isParentReachable() {
		return baseHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returns from the modify-settings screen. The right is checked with canWriteSettings rather
	 * than resultCode. If it was granted and a request is pending, the flow continues to the
	 * storage permission; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_SETTINGS_PERMISSION:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackMode != -1) {
						// Now ask for Storage permission, and then do the action
						requestStoragePermission(pendingRequestCode, pendingTrackMode);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackMode = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and plays from its current index, or 0 without a
	 * playlist. Pause and stop send the matching service actions. Previous and next go through the
	 * service only when it plays this list; otherwise they move the local selection and redraw the
	 * rows. The shuffle button toggles, and the repeat button cycles OFF, ONE_TRACK, ALL_TRACKS,
	 * then back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
					startService(intent);
					analyticsEventName();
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
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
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
	 * The item id is the track position set in onCreateTrackMenu, and the group id selects the
	 * action. An id of -1 or an unknown group goes to the superclass. Known groups report handled
	 * even when their guards skip the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
				// Only records the item and shows the progress dialog; onPrepareDialog starts the
				// matching background fetch.
				case GROUP_TRACK_INFO:
				{
					// Show a progress dialog until the track info is ready
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							trackItem.type.isLiveStream();
							gettingTrackInfo = trackItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					handled = true;
					break;
				}
				case GROUP_PLAY_TRACK:
				{
					playTrackAt(trackIndex);
					analyticsEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				}
				case GROUP_PLAY_TRACK_NOT_STARTED:
				{
					playTrackAt(trackIndex);
					analyticsEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				}
				case GROUP_PAUSE_CURRENT_TRACK:
				{
					// Pause and stop act only on the track that is current in the service's copy
					// of this list; other positions do nothing.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					handled = true;
					break;
				}
				case GROUP_STOP_PLAYING_CURRENT_TRACK:
				{
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					handled = true;
					break;
				}
				case GROUP_DELETE_FROM_CACHE:
				{
					// Delete the specified track from the cache service.
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							// Calls the cache service directly when it is bound; otherwise an
							// intent asks the service to do the same work.
							if (cacheService != null) {
								cacheService.deleteCachedFile(trackItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", trackItem.uri);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				}
				case GROUP_DOWNLOAD_COMPLETE_ITEM:
				{
					// Download the track into the cache and play it automatically.
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						// The direct call's third argument and the intent's AUTOPLAY extra are
						// both true here, so the download also starts playback; DOWNLOAD_TO_CACHE
						// below passes false for both.
						if (trackItem != null && trackItem.isDownloadable()) {
							if (!trackItem.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.startDownload(trackItem.uri, false, true);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", trackItem.uri);
									downloadIntent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", true);
									startService(downloadIntent);
								}
								analyticsEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					handled = true;
					break;
				}
				case GROUP_DOWNLOAD_TO_CACHE:
					// Start downloading the item into the cache.
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null && trackItem.isDownloadable()) {
							if (!trackItem.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.startDownload(trackItem.uri, false, false);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", trackItem.uri);
									downloadIntent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
					handled = true;
					break;
				case GROUP_STOP_DOWNLOAD_TO_CACHE:
					// Stop downloading the specified track to the cache.
					if (playlist != null && cacheService != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							cacheService.cancelDownload(trackItem.uri);
						}
					}
					handled = true;
					break;
				case GROUP_MOVE_TO_TOP:
				{
					// Rewind the track if it is the current one, and reset its rank in the cache.
					if (audioService != null && playlist != null) {
						boolean needRefresh = false;
						// The current track rewinds to 0 and gets cache rank 0; any other track
						// only gets rank 0, which needs the cache service, so nothing happens
						// without it.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemRank(playlist.getUri(trackIndex), 0);
							}
							needRefresh = true;
						} else {
							if (cacheService != null) {
								cacheService.setItemRank(playlist.getUri(trackIndex), 0);
								needRefresh = true;
							}
						}

						if (needRefresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				}
				// With the modify-settings right, the flow goes straight to the storage
				// permission; without it, the settings screen comes first.
				case GROUP_SET_RINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_CODE_SET_RINGTONE, trackIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, trackIndex);
						}
					}
					handled = true;
					break;
				case GROUP_SET_NOTIFICATION:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_CODE_SET_NOTIFICATION, trackIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, trackIndex);
						}
					}
					handled = true;
					break;
				case GROUP_SET_ALARM:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_CODE_SET_ALARM, trackIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, trackIndex);
						}
					}
					handled = true;
					break;
				case GROUP_SHARE:
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(trackIndex);
							if (trackItem != null) {
								// trackLabel gives "" for a track with neither title nor uri, and
								// the fallback name is used instead.
								String shareText = trackLabel(trackItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, FallbackNames.getName(this, fallbackLabelId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareText);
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
					handled = true;
					break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Request code for the settings screen; it differs from the permission codes 1 to 3 so
	 * onActivityResult can tell them apart.
	 */
	private static final int REQUEST_SETTINGS_PERMISSION = 50;

	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Managed dialogs are created once per id and reused until removeDialog, while onPrepareDialog
	 * runs on every show. Cancelling the progress dialog cancels the task and removes the dialog,
	 * so the next request builds a fresh one. The info dialog's view is kept in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Share is forced into the action bar when shown. The refresh item is kept only for expandable
	 * lists, and its reference is stored so the spinner can be attached; a spinner requested
	 * earlier is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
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
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Stops the blink, cancels any running info task and drops the service reference; the
	 * unbinding itself happens in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (blinker != null) {
			blinker.stop();
		}

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
	}

	/**
	 * Refresh saves the scroll position before expanding again. Share prefers the service's
	 * now-playing text plus a remote uri, then the local current track's label, then the fallback
	 * name. The shuffle items leave handled false, so the superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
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
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null && trackItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += trackItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						shareText = trackLabel(playlist.getCurrentItem());
					}
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, FallbackNames.getName(this, fallbackLabelId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Saving the scroll position here lets refreshList return to it after the activity comes
		// back.
		super.onPause();

		savePlaylistPosition();

		retainingInstance = false;
	}

	/**
	 * For the info dialog, each section (artist, album, year, stream metadata, description) hides
	 * its heading, divider and text together when its string is empty, and shows them with the
	 * text otherwise. For the progress dialog, the fetch starts here, and its listener later calls
	 * showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView trackTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (trackTitleView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							trackTitleView.setText(trackInfoTitle);
						} else {
							trackTitleView.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() <= 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the dialog lays out; scrolling
							// before layout would have no content height to scroll within.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				// With no item a toast runnable is posted instead of a fetch, and the progress
				// dialog stays until cancelled.
				final AudioItem item = gettingTrackInfo;
				if (item == null) {
					if (handler != null) {
						handler.post(new Audio301250_ToastRunnable(this));
					}
				} else if (item.type.isLiveStream()) {
					final String html = item.uri;
					// A live-stream uri equal to lastBadHtml skips the fetch and shows the item
					// with empty metadata straight away.
					if (!isNewHtml(html)) {
						showTrackInfo(item, TrackMetadata.empty());
					} else {
						gettingTrackInfo = item;
						TrackInfoTask.Listener callback = new Audio301250_MetadataListener(this, item);
						MetadataTask metadataTask = new MetadataTask(callback);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { html });
					}
				} else {
					gettingTrackInfo = item;
					TrackInfoListener callback = new Audio301250_TrackInfoListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try {
							String uri = item.uri;
							// Asset paths join the playlist folder and the uri; folder "audio" and
							// uri "a.mp3" give "audio/a.mp3", while a null or empty folder uses
							// the uri alone. If the asset cannot be opened, basic info is shown
							// through a posted runnable.
							String folder = playlist != null ? playlist.folder : null;
							String path = uri;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + uri;
							}
							AssetFileDescriptor fd = getAssets().openFd(path);
							assetInfoTask.execute(new AssetFileDescriptor[] { fd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Audio301250_ShowTrackRunnable(this, item));
							}
						}
					} else {
						FileInfoTask fileInfoTask = new FileInfoTask(callback);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(new String[] { item.uri });
					}
				}
				break;
			}
		}
	}

	/**
	 * Re-checks the shuffle and repeat sub-menu items from the stored modes each time the menu
	 * opens, so the check marks follow changes made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem playlistItem = menu.findItem(R.id.shuffle_mode);
		if (playlistItem != null) {
			SubMenu menuTracks = playlistItem.getSubMenu();
			if (menuTracks != null) {
				MenuItem menuItem = menuTracks.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		playlistItem = menu.findItem(R.id.repeat_mode);
		if (playlistItem != null) {
			SubMenu menuTracks = playlistItem.getSubMenu();
			if (menuTracks != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem menuItem = menuTracks.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Empty grant results mean the user dismissed the request. pendingTrackMode is the track index
	 * saved when the request began. Both pending values are cleared for every request code,
	 * including ones passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_SET_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackMode, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_CODE_SET_ALARM:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackMode, RingtoneManager.TYPE_ALARM);
				}
				break;
			case REQUEST_CODE_SET_NOTIFICATION:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackMode, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackMode = -1;
	}

	@Override
	protected void onRestart() {
		// For an expandable list, the manager's saved status decides: EXPANDED expands again from
		// resources, SAVED loads the file with a one-day maximum age, and any other status does
		// nothing.
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio301250_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onStart, so the pending permission request is back before any permission
		// result or settings result is delivered.
		pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
		pendingTrackMode = savedInstanceState.getInt("PendingTrackMode", -1);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog only while it is showing; otherwise the last
	 * stored value is kept. Keys here must match the ones onCreate and onRestoreInstanceState
	 * read, including "LastBad7Html".
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putInt("PendingRequestCode", pendingRequestCode);
		state.putInt("PendingTrackMode", pendingTrackMode);

		if (gettingTrackInfo != null) {
			state.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		state.putString("LastBad7Html", lastBadHtml);

		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", progressPending);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	/**
	 * Binds to AudioService once, registers the three receivers, then updates the seek bar. Each
	 * receiver is registered only if its field is null, so a second onStart without an onStop does
	 * not register twice. The seek bar stays disabled until onServiceConnected calls updateSeekBar
	 * again.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev710560.app784255.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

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
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.Audio301250.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev710560.app784255.Audio301250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev710560.app784255.Audio301250.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev710560.app784255.Audio301250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev710560.app784255.Audio301250.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Saves an expandable list unless a save is already running, cancels the cache pass, unbinds,
	 * and unregisters each receiver. The cached title view and seek bar are cleared so they are
	 * looked up again on return, and the spinner is stopped.
	 */
	@Override
	protected void onStop () {
		super.onStop();

		if (playlistExpandable && !Audio301250_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// bindRequested covers a bind still pending, which needs unbinding too.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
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

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * -1 means no toolbar colour, so the controls keep their background; the text colour still
	 * goes to applyThemeColors, where -1 means derive from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * On connect the service is taken from the binder. A service without a playlist (or with an
	 * empty one) gets this one with autoplay off. A service holding the same list has its Playlist
	 * object adopted, and the adapter pointed at it, so screen and player share one index and
	 * state. A service playing a different list is left alone. A pending auto-play starts track 0,
	 * then the indicators are redrawn.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)(((ServiceBinder)service).serviceRef.get());
			serviceBound = true;
			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// The service has no playlist yet, so give it ours.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Adopt the service's playlist so both share the same state.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
							if (playlistAdapter != null) {
								playlistAdapter.setPlaylist(servicePlaylist);
							}
						}
					}
				}
				if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Once connected, the cache service is pointed at this screen's cache file; on disconnect
	 * trackInfoLoader is cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)(((ServiceBinder)service).serviceRef.get());
			cacheBound = true;

			cacheService.setCacheFile("Audio301250_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

	/**
	 * Context-menu group ids; each item's own id holds the track position. The values are
	 * distinct, so one switch in onContextItemSelected can decode them.
	 */
	private static final int GROUP_SET_RINGTONE = 1;
	private static final int GROUP_SET_NOTIFICATION = 2;
	private static final int GROUP_SET_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;

	private static final int GROUP_DOWNLOAD_COMPLETE_ITEM = 11;
	private static final int GROUP_DOWNLOAD_TO_CACHE = 12;
	private static final int GROUP_STOP_DOWNLOAD_TO_CACHE = 13;
	private static final int GROUP_PLAY_TRACK = 14;
	private static final int GROUP_PLAY_TRACK_NOT_STARTED = 15;
	private static final int GROUP_PAUSE_CURRENT_TRACK = 16;
	private static final int GROUP_STOP_PLAYING_CURRENT_TRACK = 17;
	private static final int GROUP_MOVE_TO_TOP = 18;
	private static final int GROUP_DELETE_FROM_CACHE = 19;

	/**
	 * Keys in the named preferences file that holds the shuffle and repeat modes as enum names.
	 */
	private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * These values match the literal cases 1, 2 and 3 in requestStoragePermission, so changing
	 * them means changing that switch too.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
	private static final int REQUEST_CODE_SET_ALARM = 3;
}
