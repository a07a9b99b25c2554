/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls that drive a bound AudioService. The playlist is either built at once from
 * resource arrays or obtained from the Audio301295_PlaylistManager service. That service answers
 * load and expand requests by broadcast, and PlaylistManagerReceiver then adopts the new list and
 * hands it to the player with syncServicePlaylist. onStart binds the player and registers three
 * receivers, and onStop undoes both, so every field tied to the service or the views is valid only
 * between those calls. Shuffle and repeat modes are kept in a named preferences file and applied
 * to both the activity's and the service's playlist. Track context menus lead to an asynchronously
 * filled track-info dialog, sharing, caching and setting a track as a system sound; the last needs
 * the write-settings screen and the storage permission, with the pending choice kept in fields
 * across both round trips.
 */
package com.mivorio.dev710560.app784255;

import android.Manifest;
import android.annotation.TargetApi;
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
 * The adapter created in refreshList receives this activity as both its click listener and its
 * menu listener, so row taps arrive in onTrackClick and long-press menus in onCreateTrackMenu.
 */
public class Audio301295 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	/**
	 * Named preferences file holding the shuffle and repeat modes. It is separate from
	 * getPreferences(), which savePlaylistState and refreshList use for the scroll position.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev710560.app784255.AudioActivity";

	/**
	 * Keys in the activity's own preferences, all written by savePlaylistState; refreshList reads
	 * back the list index to restore the scroll position.
	 */
	private static final String STATE_TRACK_LIST_INDEX = "listIndex";
	private static final String STATE_PLAYER_STATE = "playerState";
	private static final String STATE_CURRENT_TRACK = "currentTrack";

	/**
	 * Keys in PREFS_NAME whose values are enum constant names. getShuffleMode and getRepeatMode
	 * parse them with valueOf, so renaming a constant makes an old stored value throw
	 * IllegalArgumentException.
	 */
	private static final String PLAYLIST_MODE_SAVED = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_SAVED = "REPEAT_MODE";

	/**
	 * The cache file name is passed to AudioCacheService when it connects; the playlist file name
	 * goes into every load, save and expand intent for the playlist manager.
	 */
	private static final String CACHE_FILENAME = "Audio301295_cache.dat";
	private static final String PLAYLIST_FILENAME = "Audio301295_playlist.json";

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS_IN_DIALOG = 3;

	// context menu groups
	private static final int GROUP_SET_RINGTONE = 1;
	/**
	 * The menu item id of each entry carries the playlist position, so onContextItemSelected
	 * switches on the group and takes the track index from getItemId.
	 */
	private static final int GROUP_SET_NOTIFICATION = 2;
	private static final int GROUP_SET_ALARM = 3;
	private static final int GROUP_SHARE_TRACK = 4;
	private static final int GROUP_SHOW_TRACK_INFO = 6;
	private static final int GROUP_CACHE_ON = 11;
	private static final int GROUP_CACHE_OFF = 12;
	private static final int GROUP_CACHE_CANCEL = 13;
	private static final int GROUP_PLAY_TRACK = 14;
	private static final int GROUP_PLAY_CACHED = 15;
	private static final int GROUP_PAUSE_TRACK = 16;
	private static final int GROUP_STOP_TRACK = 17;
	private static final int GROUP_RESTART_TRACK = 18;
	private static final int GROUP_CACHE_DELETE = 19;

	// permission request codes
	private static final int REQUEST_RINGTONE = 1;
	/**
	 * The first three serve as permission request codes and as values of pendingRequestCode;
	 * WRITE_SETTINGS_REQUEST_CODE identifies the return from the system settings screen in
	 * onActivityResult.
	 */
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	// sound types handed to SetRingtoneService
	private static final int TYPE_RINGTONE = 1;
	/**
	 * Only these three values are accepted by getTypeName; any other value makes it throw
	 * IllegalArgumentException.
	 */
	private static final int TYPE_NOTIFICATION = 2;
	private static final int TYPE_ALARM = 4;

	/**
	 * 24 hours in milliseconds (24 × 60 × 60 × 1000), passed as the maximum age in the playlist
	 * manager's load action.
	 */
	private static final long MAX_PLAYLIST_AGE_MILLIS = 86400000L;

	private static boolean firstRun = true;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * delegates to it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;
	/**
	 * Set from the binder in playerConnection and cleared only in onDestroy, so it can still refer
	 * to the service after a disconnect or unbind; nearly every use null-checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Null until cacheConnection connects. The caching menu actions then fall back to starting
	 * AudioCacheService with explicit intents.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and dropped in onStop so a background pass does not outlive the visible activity.
	 */
	private CacheStatusTask cacheStatusTask;
	/**
	 * Root of the track-info dialog, kept so onPrepareDialog can fill its fields and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Track-info texts are held in fields rather than read straight from the metadata. This lets
	 * them survive re-creation through the saved-state bundle and be applied whenever the platform
	 * prepares the dialog again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose details are being fetched. It is set before the progress dialog is shown,
	 * read by onPrepareDialog to start the lookup, and cleared when the result is shown or the
	 * lookup is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata lookup, cancelled by the progress dialog's cancel listener and by
	 * onDestroy.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Compared against a track uri in isNewBadHtml and carried through the saved-state bundle.
	 * Being volatile, a value written on one thread is seen by reads on another.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources call for the playlist manager. It chooses between loading and
	 * direct building in onCreate, and gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track starts playing as soon as both the playlist and the service are
	 * available, checked in onServiceConnected and refreshList.
	 */
	private boolean pendingExpand;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Exists only after onCreateOptionsMenu has run and the refresh entry was kept;
	 * startRefreshAnimation uses startProgressOnReady to defer the spinner until then.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressOnReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh entry stays in the menu. It is saved in
	 * instance state so a re-created activity keeps the same menu.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * The activity's copy of the playlist. When the service already holds the same list, this
	 * field is replaced by the service's instance so that index and order changes made on either
	 * side are shared.
	 */
	private Playlist playlist;
	private CacheLoader cacheBinding;

	/**
	 * Views cached lazily by their setters. onStop nulls seekBar and trackTitleView so they are
	 * looked up again afterwards.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Resource id passed to FallbackNames.getName when a share has no track text; the value -1 is
	 * passed through as it stands.
	 */
	int fallbackNameRes = -1;
	/**
	 * A value of -1 means nothing is pending. Otherwise these hold the request code and the
	 * playlist position across the rationale dialog, the write-settings screen and the permission
	 * prompt; both are saved in instance state.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestSubCode = -1;
	/**
	 * Overwritten from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast is reused, so a newer status replaces the text of one still on screen instead of
	 * queuing another.
	 */
	private Toast infoToast = null;
	/**
	 * Starting tints, used until applyToolbarColors resolves colours from the theme or the toolbar
	 * swatch. inactiveColor tints the shuffle and repeat indicators when those modes are off.
	 */
	private int accentColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * bindRequested is set before bindService returns, so a second onStart does not bind again
	 * while the connection is still pending; onStop clears both flags when it unbinds.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Each flag both adds its entry in onCreateTrackMenu and is checked again in
	 * onContextItemSelected before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Controls whether the share entry is shown as a toolbar action or removed from the options
	 * menu.
	 */
	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is being constructed on the main thread, so runnables posted here
	 * run on that thread; showTrackInfo and onPrepareDialog use it for dialog work.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Connection to the player service. On connect it reconciles the service's playlist with the
	 * activity's, refreshes the seek bar and indicators, and plays the first track if
	 * pendingExpand was set.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder binder) {
			// The binder exposes the running service through serviceRef, which gives direct method
			// calls instead of intents.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			// A service found paused resumes the blinking elapsed time, as the Paused broadcast
			// would have done.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Three outcomes: a service with no playlist, or an empty one, adopts the activity's
			// list; a service holding the same list becomes the owner of the shared instance and
			// the adapter switches to it; a service playing some other list is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// Start index 0 and auto-play off let the hand-over change the list without
					// starting playback.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// Any deferred request to start the first track is carried out now that the
				// service exists, and the flag is cleared so it runs once.
				if (pendingExpand) {
					playTrack(0);
					pendingExpand = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service; once connected it is told which file backs the cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCacheFile(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// cacheBinding is dropped along with the connection.
			cacheBinding = null;
		}
	};

	/**
	 * Each tick of the Blinker flips the elapsed-time view between visible and invisible, which
	 * makes it flash. It is started for the Paused state; every other state stops it and forces
	 * the view visible again.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// The flag is flipped after use, so ticks alternate: the first shows the view, the
				// next hides it, and so on.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar once per second while the service is playing. It re-posts itself on the
	 * seek bar after each run and stops re-posting once isPlaying is false, so updateSeekBar has
	 * to start it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int p = audioService.getPosition();
				// A position of -1 means the service has no position yet, and the time text falls
				// back to 0:00.
				if (p != -1) {
					seekBar.setProgress(p);
					setCurrentTime(TimeFormatter.format(p));
				} else {
					seekBar.setProgress(p);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text for a track. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)", and a remote item appends a space and its uri. Without a title only
	 * the uri is used. The result is wrapped in the listening_to string, and an empty string is
	 * returned when there is nothing, so callers can substitute a fallback name.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String s = "";
		if (item != null) {
			s = item.title;
			if (s != null && s.length() > 0) {
				String art = item.artist;
				String alb = item.album;
				String yr = item.year;
				boolean haveArt = art != null && art.length() > 0;
				boolean haveAlb = alb != null && alb.length() > 0;
				boolean haveYr = yr != null && yr.length() > 0;

				// The parentheses are added only when at least one of artist, album or year is
				// present, and the values inside are comma-separated in that fixed order.
				if (haveArt || haveAlb || haveYr) {
					s += " (";
					if (haveArt) {
						s += art;
						if (haveAlb) {
							s += ", " + alb;
						}
						if (haveYr) {
							s += ", " + yr;
						}
					} else if (haveAlb) {
						s += alb;
						if (haveYr) {
							s += ", " + yr;
						}
					} else if (haveYr) {
						s += yr;
					}
					s += ")";
				}
				// Remote tracks append their address so the recipient of a share can open the
				// stream.
				if (item.isRemote()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += item.uri;
				}
			} else {
				// With no title the uri alone is used, without parentheses or a second copy of the
				// uri.
				if (item.uri != null && item.uri.length() > 0) {
					s = item.uri;
				} else {
					s = "";
				}
			}
		}
		return s.length() > 0 ? getString(R.string.listening_to, s) : "";
	}

	/**
	 * Stores the request code and playlist position first, because the permission result arrives
	 * later in onRequestPermissionsResult and is applied to pendingRequestSubCode. If storage
	 * access is already granted it acts at once and clears both. Otherwise it asks the system,
	 * showing a rationale dialog before the request when the platform says one is due.
	 */
	private void requestStoragePermission(int requestCode, int itemID) {
		pendingRequestCode = requestCode;
		pendingRequestSubCode = itemID;

		int perm = ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (perm != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			  Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String msg = getString(R.string.file_save_permission_request);
				// The positive button asks with the stored pendingRequestCode, which at this point
				// holds the value of requestCode.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio301295.this,
								  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								  pendingRequestCode);
								break;

							// Declining or dismissing the rationale clears the pending request, so
							// a later permission result cannot act on a stale position.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestSubCode = -1;
								break;
						}
					}
				};
				// Back or a touch outside the dialog counts as declining.
				DialogInterface.OnCancelListener cancelListener =
				  new DialogInterface.OnCancelListener() {
					  @Override
					  public void onCancel(DialogInterface dialog) {
						  pendingRequestCode = -1;
						  pendingRequestSubCode = -1;
					  }
				  };
				showConfirmDialog(msg, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
				  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				  requestCode);
			}
		} else {
			// Request codes are mapped to sound types because the numbers differ: REQUEST_ALARM is
			// 3 while TYPE_ALARM is 4.
			switch (requestCode) {
				case REQUEST_RINGTONE:
					setAsRingtone(itemID, TYPE_RINGTONE);
					break;

				case REQUEST_NOTIFICATION:
					setAsRingtone(itemID, TYPE_NOTIFICATION);
					break;

				case REQUEST_ALARM:
					setAsRingtone(itemID, TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestSubCode = -1;
		}
	}

	/**
	 * Records the first fully visible row, plus the player state and current track when a playlist
	 * exists, so refreshList can scroll back to the same place. It runs in onPause and before a
	 * manual refresh.
	 */
	private void savePlaylistState() {
		if (layoutManager == null) {
			return;
		}
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		// -1 means no row is completely visible (for example an empty list), which is stored as
		// row 0.
		if (index == -1) {
			index = 0;
		}
		SharedPreferences prefs = Audio301295.this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(STATE_TRACK_LIST_INDEX, index);
				if (playlist != null) {
					editor.putString(STATE_PLAYER_STATE, playlist.playerState.name());
					int trackIndex = playlist.getCurrentIndex();
					editor.putInt(STATE_CURRENT_TRACK, trackIndex);
				}
				// commit writes synchronously, so the values are on disk before the activity goes
				// further into the background.
				editor.commit();
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause is shown only when the caller reports
	 * playing and the service holds this activity's playlist, so playback of another list still
	 * shows the play button here.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		boolean v = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (v) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (v) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps whatever drawable is set and only applies the accent tint; the other modes
	 * reset the shuffle icon and use the inactive tint.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		ImageButton indicatorView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorView != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; OFF and unknown values are tinted inactive, while
	 * ONE_TRACK and ALL_TRACKS end with the accent tint.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorView != null) {
			switch (repeatMode) {
				case OFF:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(inactiveColor,	PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Asks the playlist manager to read the saved playlist file, passing the maximum age. The
	 * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled in
	 * PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301295.PlaylistManager.action.LOAD", null, Audio301295.this, Audio301295_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		Audio301295.this.startService(intent);
	}

	/**
	 * Fills the track-info fields for the dialog. With no metadata, or the very
	 * TrackMetadata.empty() instance (compared by reference), only the item title is used and the
	 * stream section is blank. Otherwise, for a song title of "Live set", the title becomes the
	 * item title, two line separators and "Live set". Artist, album and year are set empty, which
	 * hides those sections in onPrepareDialog.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		if (metadata == null || metadata == TrackMetadata.empty()) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else {
			String separator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			String shoutcast = "";
			// An online value of 0 reads as offline; any other value reads as online.
			switch (metadata.online) {
				case 0:
					shoutcast += getString(R.string.metadata_status_offline);
					break;

				default:
					shoutcast += getString(R.string.metadata_status_online);
			}
			// The stream section lists status, current and unique listeners, peak, maximum and
			// bitrate, one per line using the platform line separator.
			shoutcast += separator;
			shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
			shoutcast += separator;
			shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
			shoutcast += separator;
			shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
			shoutcast += separator;
			shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
			trackInfoShoutcast = shoutcast;
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Ends a lookup: the task and pending item are cleared at once, and the dialog work is posted
	 * to the main-thread handler. There the progress dialog is removed, the fields are filled, the
	 * scroll offset is reset to the top, and the info dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		metadataTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS_IN_DIALOG);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies a shuffle mode to the activity's list and to the service's list, updates the
	 * indicator, stores the mode, and toasts only for a non-empty status, so the menu paths that
	 * pass null change it silently.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode newPlaylistMode, final String status) {
		if (playlist != null) {
			playlist.shuffleMode = newPlaylistMode;
			if (newPlaylistMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newPlaylistMode;
			if (newPlaylistMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is reshuffled only when there is no activity list or
				// hasSameOrder reports that its order differs. When both sides hold one shared
				// instance, the shuffle above has already reordered it.
				if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(newPlaylistMode);

		// Stored by enum name, so getShuffleMode and the next onCreate see the new mode.
		SharedPreferences playerPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (playerPrefs != null) {
			SharedPreferences.Editor editor = playerPrefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_SAVED, newPlaylistMode.name());
				editor.commit();
			}
		}
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	/**
	 * Pushes the repeat mode to the service first, then to the local list, the indicator and the
	 * preferences file; the status toast follows the same rule as in setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String status) {
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}
		updateRepeatIndicator(newRepeatMode);

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_SAVED, newRepeatMode.name());
				editor.commit();
			}
		}
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	/**
	 * The same listener serves OK and Cancel, and tells them apart by the button id it receives;
	 * cancelListener covers back and outside touches.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	// true when the uri is not the one whose shoutcast page failed last
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * True only when the cache service is connected, the uri is non-empty and the file at the
	 * cache path exists. The existence test touches the file system, and CacheStatusTask calls
	 * this off the main thread.
	 */
	private boolean isCachedOnDevice(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
			&& new File(audioCacheService.getItemPath(uri)).exists();
	}

	/**
	 * From API 23, changing system sounds needs a grant the user gives on a settings screen, so
	 * this confirms first and then opens that screen for this package. The result returns to
	 * onActivityResult under WRITE_SETTINGS_REQUEST_CODE, which continues with the storage
	 * permission using the stored pending values.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int subCode) {
		pendingRequestCode = requestCode;
		pendingRequestSubCode = subCode;

		String msg = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev710560.app784255"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestSubCode = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener =
		  new DialogInterface.OnCancelListener() {
			  @Override
			  public void onCancel(DialogInterface dialog) {
				  pendingRequestCode = -1;
				  pendingRequestSubCode = -1;
			  }
		  };
		showConfirmDialog(msg, listener, cancelListener);
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service while keeping its place. A
	 * service with no playlist simply receives it. If the service holds a different list, the
	 * method returns and the service keeps playing that one. Otherwise the current track's index
	 * is carried over, for example a track at index 3 in the old list and 5 in the new one becomes
	 * index 5.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service's list equals the activity's, no index needs moving and only
				// the player state is copied.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is used while it still points at the item being
					// played; otherwise the playing item is searched for in the new list, first as
					// an item and then by uri, and -1 results when nothing matches.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentTrackItem = audioService.getCurrentItem();
						if (currentTrackItem != null) {
							trackIndex = newPlaylist.indexOfItem(currentTrackItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentTrackItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index that does not fit the new list, including -1, leaves the new list's
					// own current index unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes over the service's playback state so its rows show the same
				// state as before the swap.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void showToast(String status) {
		if (status != null && status.length() > 0) {
			if (infoToast == null) {
				infoToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (infoToast != null) {
				infoToast.setText(status);
				infoToast.show();
			}
		}
	}

	/**
	 * True when the service's playlist is the same list as this activity's, whatever the playback
	 * state; false when either side is missing. The play/pause buttons, seek bar, broadcast
	 * handling and prev/next routing all depend on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean isPlaying = false;
		if (audioService != null && playlist != null) {
			isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return isPlaying;
	}

	/**
	 * Turns a TYPE_ value into the localized name used in the error toasts.
	 */
	private String getTypeName(int soundType) {
		String s;
		switch (soundType) {
			case TYPE_RINGTONE:
				s = getString(R.string.ringtone);
				break;

			case TYPE_NOTIFICATION:
				s = getString(R.string.notification_sound);
				break;

			case TYPE_ALARM:
				s = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return s;
	}

	/**
	 * Tints every player control. An argument of -1 means "take the text colour of the toolbar
	 * theme", which leaves the previous accent if the theme attribute is missing. The inactive
	 * tint is the theme's secondary text colour, or the accent itself when no theme resolves.
	 * onCreate calls this with -1; onToolbarSwatchReady passes the swatch's text colour.
	 */
	private void applyToolbarColors(int accentColor) {

		if (accentColor == -1) {
			int currentMode = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (currentMode != 0) {
				int currentTheme = ThemeUtils.getThemeColor(this, currentMode);
				this.accentColor = ThemeUtils.getTextColor(currentTheme);
			}
		} else {
			this.accentColor = accentColor;
		}
		inactiveColor = this.accentColor;
		int currentMode = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (currentMode != 0) {
			int currentTheme = ThemeUtils.getThemeColor(this, currentMode);
			inactiveColor = ThemeUtils.getSecondaryTextColor(currentTheme, this.accentColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.accentColor);
		}
		TextView currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(this.accentColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView)findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(this.accentColor);
		}
	}

	/**
	 * Starts SetRingtoneService for the track at itemID, with the track, its folder and the sound
	 * type; here requestCode receives a TYPE_ value. The checks run in order: external storage
	 * mounted, playlist present, valid index, not a live stream, and a phone radio for ringtones.
	 * Each failure ends in its own toast.
	 */
	private void setAsRingtone(int itemID, int requestCode) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemID)) {
					item = playlist.getItem(itemID);
				}
				if (item != null) {
					boolean live = item.type.isLiveStream();
					if (live) {
						Toast.makeText(Audio301295.this, getString(R.string.unable_to_set_live_stream, getTypeName(requestCode)), Toast.LENGTH_LONG).show();
					} else {
						// Notification and alarm sounds are allowed on devices without telephony;
						// only a ringtone needs a phone.
						if (!hasPhoneService() && (requestCode == TYPE_RINGTONE)) {
							Toast.makeText(Audio301295.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent serviceIntent = new Intent(this,	SetRingtoneService.class);
							serviceIntent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_TYPE", requestCode);
							startService(serviceIntent);
						}
					}
				} else {
					Toast.makeText(Audio301295.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio301295.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio301295.this, getString(R.string.unable_to_set_no_external_storage,	getTypeName(requestCode)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up on first use and then cached.
	 */
	private void setTotalTime(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	/**
	 * Plays the row at index. The index is marked current, the item is fetched from the adapter,
	 * and the service is given this list with auto-play off. The play action is then sent through
	 * startService, so the service keeps running apart from the binding. Nothing happens while the
	 * service is not yet connected.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", index);
				startService(serviceIntent);

				// Dropping the cached title view makes the next updateSeekBar look it up again and
				// set the now-playing title.
				trackTitleView = null;
				// If the connection has not completed yet, the bind is requested again with the
				// play intent; when it completes, onServiceConnected refreshes the seek bar.
				if (!serviceBound) {
					bindRequested = true;
					bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	private void setCurrentTime(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	/**
	 * Example: "Audio" has no space, so the result is "audio_event"; with a space only the first
	 * word would be kept before lower-casing.
	 */
	private static String getAudioEventName() {
		String eventName = "Audio";
		int spaceIndex = eventName.indexOf(" ");
		if (spaceIndex != -1) {
			eventName = eventName.substring(0, spaceIndex);
		}
		eventName = eventName.toLowerCase() + "_event";
		return eventName;
	}

	/**
	 * The text is also stored in statusText so it can be saved with the instance state and
	 * compared against the no_track text.
	 */
	private void setTrackTitle(String s) {
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	/**
	 * Reacts to the player service's broadcasts. All of them are ignored when the service holds a
	 * different playlist, so another list's playback does not disturb this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.STATE");
				intent.getIntExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name; valueOf throws for a missing or
				// unknown name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// A new track is loading: show its title and the pause button, stop the
					// blinking and reset the time to zero.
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
						setCurrentTime("0:00");

						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// On stop the title is cleared unless it already shows the no_track text,
						// which is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null) {
							blinker.start();
						}
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					default:
						break;
				}

				// Every state change redraws the rows so each one shows the current playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int p = intent.getIntExtra("com.mivorio.dev710560.app784255.extra.SEEK_POSITION", 0);
					seekBar.setProgress(p);
					setCurrentTime(TimeFormatter.format(p));
				}

			} else if ("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String info = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.NOW_PLAYING_TEXT");

				// An empty text becomes no_track. While stopped, any other text is blanked unless
				// the title already shows no_track.
				if (info != null && info.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							info = "";
						}
					}
				} else {
					info = getString(R.string.no_track);
				}
				setTrackTitle(info);

			} else if ("com.mivorio.dev710560.app784255.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev710560.app784255.broadcast.ERROR".equals(action)) {
				// Error messages replace the track title; a missing message leaves the title as it
				// is.
				String statusMsg = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.ERROR_MESSAGE");
				if (statusMsg != null) {
					setTrackTitle(statusMsg);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone-set and error actions of SetRingtoneService, and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev710560.app784255.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// brings the cache states of the playlist's items in line with the player and the files on the device
	final class CacheStatusTask extends AsyncTask {

		/**
		 * The activity whose playlist and services the task reads; doInBackground reaches all of
		 * them through this reference while running off the main thread.
		 */
		Audio301295 activity;

		@Override
		protected void onCancelled() {
		}

		/**
		 * Walks the playlist and brings each cache entry in line with reality. A finished entry
		 * whose file is gone, or whose caching is disabled, is marked incomplete. Queued entries
		 * start downloading when auto-download is on. Entries left marked as playing or streaming
		 * are set to STOPPED, and the current track takes its state from the player. The result
		 * tells whether any entry changed.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			boolean v;

			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				boolean cacheEnabled = CacheSettings.isCachingEnabled();
				boolean autoCache = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isPlayingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingTrack;
					if (isPlayingList) {
						playingTrack = activity.audioService.getCurrentItem();
					} else {
						// When the service plays another list, AudioItem.empty() is used as the
						// playing track, so a track counts as playing only if it matches that
						// item.
						playingTrack = AudioItem.empty();
					}
					int n = activity.playlist.size();
					v = false;
					// The loop also checks isCancelled, so cancelling in onStop ends the pass
					// early.
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isPlaying = track.matches(playingTrack);

							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// Example: a finished entry with caching turned off is marked
								// incomplete even though its file may still exist.
								if (cacheItem.complete && !(cacheEnabled && activity.isCachedOnDevice(uri))) {
									activity.audioCacheService.setItemComplete(uri, false);
									v = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Auto-download skips live streams and items that are not
								// downloadable, since neither can be cached as a file.
								if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.audioCacheService.startDownload(track.uri, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!isPlayingList || !isPlaying)) {
									// A track no longer being played, or belonging to a list the
									// service does not hold, loses its playing or streaming mark.
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									v = true;
								}
							}

							// The current track's state is set after the checks above, so it
							// overrides the STOPPED set for it earlier in the same pass.
							if (isPlayingList && isPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										v = true;
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										v = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									v = true;
								}
							}
						}
					}
				} else {
					// Without a player only the completeness check applies; playing, streaming and
					// queued states are left untouched.
					int n = activity.playlist.size();
					v = false;
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (activity.audioCacheService.hasItem(uri) && activity.audioCacheService.getItem(uri).complete
									&& !(cacheEnabled && activity.isCachedOnDevice(uri))) {
								activity.audioCacheService.setItemComplete(uri, false);
								v = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
				v = false;
			}
			return new Boolean(v);
		}

		@Override
		protected void onPostExecute(Object status) {
			// Runs on the main thread; the rows are redrawn only when the pass was not cancelled
			// and something changed.
			Boolean statusChanged = (Boolean) status;
			if (!isCancelled() && statusChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null){
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's results: a loaded or expanded list replaces the activity's
	 * list and is passed to the service; a failed load starts an expansion from resources; an
	 * expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app784255.Audio301295.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Decided before the list is replaced. The service is updated only when it is
				// connected and either has no playlist or already holds the same list as this
				// activity.
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}

				// The stored user modes override whatever modes the loaded file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio301295_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing comes before refreshList so the new list already has the service's
					// current index and state when the rows are drawn.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Writes the loaded list back through the manager so the saved file matches
					// what is displayed.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// A service that was paused on this list before the load resumes the blinking
					// time display.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev710560.app784255.Audio301295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// No usable saved playlist, so it is rebuilt from the track resources; the result
				// comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.mivorio.dev710560.app784255.Audio301295.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same adoption as for a loaded list, without an explicit save here because the
				// expand request already asked the manager to save afterwards.
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio301295_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner is stopped even when no expanded list was available.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev710560.app784255.Audio301295.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra must hold a PlaylistStatus name; only ERROR_EXPANDING
					// affects this screen.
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
	 * Negative positions, such as a row that is no longer bound, are ignored.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position >= 0) {
			playTrack(position);
			getAudioEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the long-press menu for a row. Each entry carries the row position as its item id for
	 * onContextItemSelected. Invalid positions get no entries, and the track-info entry appears
	 * only when the item exists.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist == null || ! playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(GROUP_SHOW_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);

		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled) {
			// The ringtone entry is offered only on devices with a phone radio, matching the check
			// in setAsRingtone.
			if (hasPhoneService()) {
				menu.add(GROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationEnabled) {
			menu.add(GROUP_SET_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(GROUP_SET_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(GROUP_SHARE_TRACK, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio301295_activity_title);
	}

	/**
	 * "Audio" contains no space, so it is returned unchanged.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		String eventName = "Audio";
		int spaceIndex = eventName.indexOf(" ");
		if (spaceIndex != -1) {
			eventName = eventName.substring(0, spaceIndex);
		}
		return eventName;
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

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Back from the system write-settings screen: if the grant was given and a request is pending,
	 * the flow continues with the storage permission; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingRequestSubCode != -1)) {
					requestStoragePermission(
						pendingRequestCode,
					  pendingRequestSubCode);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestSubCode = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes the control buttons. Play hands this list to the service and starts at the list's
	 * current index (0 with no list); pause and stop send actions. Prev and next go to the service
	 * when it holds this list, and otherwise only move the local selection. Shuffle toggles, and
	 * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service gets this list before the play action, so play starts here even
					// if the service held another list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					serviceIntent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", trackIndex);

					serviceIntent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					getAudioEventName();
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
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					// Moving within a list the service is not playing changes only the selection,
					// and the rows are redrawn to show it.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this,audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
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

	/**
	 * Acts on a track context entry, with the group choosing the action and the item id giving the
	 * playlist position. Each handled group returns true even when a check stops it from acting,
	 * so super is consulted only for unknown groups or an item id of -1.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int itemID = item.getItemId();
		if (itemID != -1) {
			int group = item.getGroupId();
			switch (group) {
				// Showing the progress dialog is enough: onPrepareDialog picks up pendingTrackItem
				// and starts the lookup.
				case GROUP_SHOW_TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemID);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingTrackItem = audioItem;
							showDialog(DIALOG_PROGRESS_IN_DIALOG);
						}
					}

					handled = true;
					break;

				case GROUP_SET_RINGTONE:
					if (ringtoneEnabled) {
						// The write-settings grant is checked before the storage permission;
						// without it the user is first sent to the settings screen.
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_RINGTONE, itemID);
						} else {
							requestWriteSettingsPermission(REQUEST_RINGTONE, itemID);
						}
					}
					handled = true;
					break;

				case GROUP_SET_NOTIFICATION:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_NOTIFICATION, itemID);
						} else {
							requestWriteSettingsPermission(REQUEST_NOTIFICATION, itemID);
						}
					}
					handled = true;
					break;

				case GROUP_SET_ALARM:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_ALARM, itemID);
						} else {
							requestWriteSettingsPermission(REQUEST_ALARM, itemID);
						}
					}
					handled = true;
					break;

				case GROUP_SHARE_TRACK:
					if (shareEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemID);
							if (audioItem != null) {
								String toShare = buildNowPlayingText(audioItem);
								// An empty share text falls back to the listening_to string with
								// the fallback name.
								if (toShare.length() == 0) {
									toShare = getString(R.string.listening_to, FallbackNames.getName(this, fallbackNameRes));
								}
								sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, toShare);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					handled = true;
					break;

				// Starts caching the track when it is downloadable and not live. It differs from
				// GROUP_CACHE_OFF only in passing true as the last startDownload argument and as
				// the AUTOPLAY extra.
				case GROUP_CACHE_ON:
					if (playlist != null){
						AudioItem audioItem = playlist.getItem(itemID);
						if (audioItem != null) {
							boolean fitsCriteria = audioItem.isDownloadable() && !audioItem.type.isLiveStream();
							if (fitsCriteria) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, true);
								} else {
									// With no connected cache service the request goes by intent
									// instead, carrying the uri and the flag.
									Intent cacheIntent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", true);
									startService(cacheIntent);
								}
								getAudioEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					handled = true;
					break;

				case GROUP_CACHE_OFF:
					if (playlist != null){
						AudioItem audioItem = playlist.getItem(itemID);
						if (audioItem != null) {
							boolean fitsCriteria = audioItem.isDownloadable()  && !audioItem.type.isLiveStream();
							if (fitsCriteria) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, false);
								} else {
									Intent cacheIntent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
							}
						}
					}
					handled = true;
					break;

				// Cancelling needs the connected cache service; without it the entry does nothing.
				case GROUP_CACHE_CANCEL:
					if (playlist != null && audioCacheService != null){
						AudioItem audioItem = playlist.getItem(itemID);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					handled = true;
					break;

				case GROUP_PLAY_TRACK:
					playTrack(itemID);
					getAudioEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;

				case GROUP_PLAY_CACHED:
					playTrack(itemID);
					getAudioEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;

				case GROUP_PAUSE_TRACK:
					if ((audioService != null) && (playlist != null)) {
						// Acts only when the service holds this list and the row is its current
						// track, so other rows cannot pause the track that is playing.
						final boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID);

						if (isPlayingCurrentPlaylist) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					handled = true;
					break;

				case GROUP_STOP_TRACK:
					if ((audioService != null) && (playlist != null)) {
						final boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID);

						if (isPlayingCurrentPlaylist) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					handled = true;
					break;

				// The current track of the playing list is sought back to 0. Its cache rank is
				// reset to 0 whenever the cache service is connected, for any row, and the rows
				// are redrawn when either happened.
				case GROUP_RESTART_TRACK:
					if ((audioService != null) && (playlist != null)) {
						boolean changed;
						final boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID);
						if (isPlayingCurrentPlaylist) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemRank(playlist.getUri(itemID), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemRank(playlist.getUri(itemID), 0);
							changed = true;
						} else {
							changed = false;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;

				// Deletes the cached file, directly through the connected service or by a DELETE
				// intent to it otherwise.
				case GROUP_CACHE_DELETE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemID);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile (audioItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					handled = true;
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
	 * Inflates the control bar, attaches the click listeners, restores the track-info and menu
	 * flags from saved state, and obtains the playlist. When the playlist manager is idle, an
	 * expandable list is loaded from file and any other list is built straight from the resource
	 * arrays. When the manager is busy, no new request is made, and only the spinner is shown if
	 * an expansion is running.
	 */
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setToolbarTitle(R.string.Audio301295_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout, which
			// onToolbarSwatchReady later finds as R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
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
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		long maxPlaylistAge = 0;

		boolean restoredLocalState = false;
		if (savedState != null) {
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
			// True when a track-info lookup or dialog was open before re-creation; in that case
			// the load is requested with a maximum age of 0 instead of one day.
			restoredLocalState = pendingTrackItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

			statusText = savedState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressOnReady = savedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}
		pendingExpand = false;

		if (!Audio301295_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
			  R.array.Audio301295_track_types,
			  R.array.Audio301295_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				if (!showingTrackInfo && !restoredLocalState) {
					maxPlaylistAge = MAX_PLAYLIST_AGE_MILLIS;
				}
				startPlaylistLoad(maxPlaylistAge);
			} else {
				// A list that needs no manager is built now from the file, title, description and
				// type arrays, with the stored modes, and shown right away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio301295/playlist_784255_710560_301295";
				Playlist.PlaylistExpander arrayExpander = expander.expand(this,
				  R.array.Audio301295_track_files,
				  R.array.Audio301295_track_titles,
				  R.array.Audio301295_track_descriptions,
				  R.array.Audio301295_track_types);
				arrayExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				arrayExpander.shuffleMode = getShuffleMode();
				arrayExpander.repeatMode = getRepeatMode();
				arrayExpander.ownerClassName = getClass().getName();
				playlist = arrayExpander.build();
				refreshList();
			}
		} else {
			// Only a fresh start works out expandability here; a re-created activity keeps the
			// flags it restored from the bundle.
			if (savedState == null) {
				playlistExpandable = Playlist.isExpandable(this,
				  R.array.Audio301295_track_types,
				  R.array.Audio301295_track_files);
				needRefreshAction = playlistExpandable;
			}
			boolean isRefreshing = Audio301295_PlaylistManager.isExpanding(this);
			if (isRefreshing) {
				startRefreshAnimation();
			}
		}

		// Volume keys on this screen adjust music volume rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.showAd(this, adLayout, AdOptions.Style.DEFAULT);

		WindowManager wManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyToolbarColors to take the tints from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Builds the two managed dialogs. Cancelling the progress dialog cancels the running lookup
	 * and removes the dialog. The track-info view is kept in trackInfoView so onPrepareDialog can
	 * fill it each time it is shown.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_PROGRESS_IN_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// A cancel with no task running leaves the dialog and pending item as they
						// are.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_PROGRESS_IN_DIALOG);
						}
					}
				});

				break;

			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder
				  .setView(trackInfoView)
				  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					  @Override
					  public void onClick(DialogInterface dialog, int which) {
						  // Dismissing clears the flag so a re-created activity does not fill or
						  // restore a dialog that was closed.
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
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Keeps or removes the share and refresh entries according to the flags. A refresh that began
	 * before the menu existed starts its spinner here, because startRefreshAnimation left
	 * startProgressOnReady set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem opt = menu.findItem(R.id.share);
			if (opt != null) {
				opt.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (opt != null) {
					opt.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					opt.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressOnReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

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
	 * Share prefers the service's now-playing text plus a remote track's uri. Without a track in
	 * the service it uses the list's current item, and with neither it uses the fallback name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share:
				String toShare = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackName = audioService.getNowPlayingText();
					// The no_track text is not treated as a track name.
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
						toShare = getString(R.string.listening_to, trackName);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (toShare.length() > 0) {
							toShare += " ";
						}
						toShare += audioItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					toShare = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (toShare.length() == 0) {
					toShare = getString(R.string.listening_to, FallbackNames.getName(this, fallbackNameRes));
				}
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, toShare);
				startActivity(intent);

				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before expanding so refreshList can return to it
				// once the new list arrives.
				savePlaylistState();
				expandPlaylist();
				getAudioEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// handled stays false for the shuffle entries, so super.onOptionsItemSelected also
			// runs for them.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				// The repeat entries act only when a playlist exists; otherwise they fall through
				// to super.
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
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scroll position and player state are saved every time the activity leaves the
		// foreground.
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Preparing the progress dialog is what starts the lookup. Live streams use the shoutcast task
	 * unless their uri is the one recorded as bad. Asset tracks read tags from the bundled file,
	 * and anything else reads tags remotely. With no pending item the dialog is removed with a toast.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_PROGRESS_IN_DIALOG:
				final AudioItem trackItem = pendingTrackItem;
				if (trackItem != null) {
					// Live streams go to the stream lookup unless their uri matches lastBadHtml,
					// in which case the dialog opens at once with empty metadata.
					if (trackItem.type.isLiveStream()) {
						if (isNewBadHtml(trackItem.uri)) {
							pendingTrackItem = trackItem;
							MetadataTask shoutcastTask = new MetadataTask(new Audio301295_MetadataListener(this, trackItem));
							metadataTask = shoutcastTask;
							shoutcastTask.execute(new String[]{trackItem.uri});
						} else {
							showTrackInfo(trackItem, TrackMetadata.empty());
						}
					} else {
						pendingTrackItem = trackItem;
						TrackInfoListener tagsListener = new Audio301295_TrackInfoListener(this, trackItem);
						if (trackItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
							metadataTask = assetTask;
							try {
								String fileName = trackItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Example: folder "audio" and file "a.mp3" give "audio/a.mp3"; a
								// null or empty folder uses the file name alone.
								String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								metadataTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Audio301295_ShowTrackRunnable(this, trackItem));
								}
							}
						} else {
							FileInfoTask remoteTask = new FileInfoTask(tagsListener);
							metadataTask = remoteTask;
							remoteTask.execute(new String[]{trackItem.uri});
						}
					}
				} else if (handler != null) {
					// Without a pending item nothing can be looked up, and a toast runnable is
					// posted instead.
					handler.post(new Audio301295_ToastRunnable(this));
				}
				break;

			case DIALOG_TRACK_INFO:
				// Filled only while the flag is set, so a dialog prepared after dismissal is left
				// as it was. Each section's heading, divider and text are shown or hidden together
				// depending on whether its value is non-empty.
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView textView;

					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						boolean hasTitle = trackInfoTitle != null && trackInfoTitle.length() > 0;
						if (hasTitle) {
							textView.setText(trackInfoTitle);
						} else {
							// An empty or missing title shows the track_has_no_title text instead
							// of a blank line.
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after layout, when the description's
							// height is known and the saved offset can be reached.
							ScrollView svw = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (svw != null) {
								final ScrollView scrollView = svw;
								svw.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
		}
	}

	/**
	 * Checks the shuffle and repeat radio entries that match the stored modes each time the menu
	 * opens; an unknown repeat mode checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleParent = (MenuItem)menu.findItem(R.id.shuffle_mode);
		if (shuffleParent != null) {
			SubMenu shuffleMenu = shuffleParent.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode currentMode = getShuffleMode();
				MenuItem item;
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
					item = (MenuItem) shuffleMenu.findItem(R.id.shuffle_mode_off);
				} else {
					item = (MenuItem) shuffleMenu.findItem(R.id.shuffle_mode_on);
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		int itemId = 0;
		MenuItem repeatParent = (MenuItem)menu.findItem(R.id.repeat_mode);
		if (repeatParent != null) {
			SubMenu repeatMenu = repeatParent.getSubMenu();
			if (repeatMenu != null) {
				MenuItem item;
				Playlist.RepeatMode currentMode = getRepeatMode();
				switch (currentMode) {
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

				item = (MenuItem) repeatMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A grant continues the request with the stored position. The pending values are cleared
	 * afterwards whether the permission was granted or denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestSubCode, TYPE_RINGTONE);
				}
				break;

			case REQUEST_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestSubCode, TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestSubCode, TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingRequestSubCode = -1;
	}

	/**
	 * Only expandable lists are refreshed on return. An EXPANDED status re-expands from resources;
	 * a SAVED status reloads the file with the one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio301295_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(MAX_PLAYLIST_AGE_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Defaults of -1 mean no request was pending.
		pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
		pendingRequestSubCode = savedInstanceState.getInt("PendingRequestSubCode", -1);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate needs to reopen the track-info dialog and restore the menu. The scroll
	 * offset is read from the live dialog view and saved only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("PendingRequestCode", pendingRequestCode);
		savedInstanceState.putInt("PendingRequestSubCode", pendingRequestSubCode);

		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binding happens once per start. The START intent with BIND_AUTO_CREATE creates the
		// service if it is not running.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent startIntent = new Intent("com.mivorio.dev710560.app784255.audio.action.START", null,
				this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop nulls the fields, so
		// registrations match unregistrations.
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.Audio301295.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev710560.app784255.Audio301295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev710560.app784255.Audio301295.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev710560.app784255.Audio301295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev710560.app784255.Audio301295.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Views may have been dropped in onStop, so the seek bar is looked up and resynchronised
		// now.
		updateSeekBar();
	}

	/**
	 * Undoes onStart. The playlist is saved unless the manager is already saving or expanding, the
	 * cache pass is cancelled, the player is unbound and all three receivers are unregistered.
	 * Cached views are dropped and the spinner is stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio301295_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// Unbound whenever a bind was requested, whether or not the connection has completed.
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

		// Dropping the title view makes the next updateSeekBar set the title again.
		trackTitleView = null;

		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A background of -1 leaves the control bar's colour alone. The text colour goes to
	 * applyToolbarColors, where -1 again means the theme's colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int bg, int fgText) {
		if (bg != -1) {
			toolbarColor = bg;

			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(fgText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF. valueOf either returns a constant or
	 * throws, so the fallbacks to the playlist, the service and OFF are reached only when
	 * playerPrefs is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences playerPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (playerPrefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(playerPrefs.getString(REPEAT_MODE_SAVED, Playlist.RepeatMode.OFF.name()));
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
	 * Same as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences playerPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (playerPrefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(playerPrefs.getString(PLAYLIST_MODE_SAVED, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Before API 23 no special grant exists, so the answer is true.
	 */
	@TargetApi(23)
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * A missing telephony service counts as having a phone; only PHONE_TYPE_NONE is treated as no
	 * phone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager =	(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Until the menu exists the spinner cannot be shown, so the request is remembered in
	 * startProgressOnReady and carried out by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressOnReady = false;
		} else {
			startProgressOnReady = true;
		}
	}

	/**
	 * Also clears a deferred request, so a menu created later does not start a spinner for a
	 * refresh that has already ended.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressOnReady = false;
	}

	/**
	 * Looks up the seek bar again and ties it to the service. It is enabled only when the service
	 * holds this list; its maximum is the track duration, and the current and total times are
	 * updated. While playing, progressUpdater is posted. User drags seek the service and update
	 * the time; changes made by code are not sent back.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					// The title is set only when the cached view was dropped, as playTrack and
					// onStop do, so a title set by a broadcast is not overwritten.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int p = audioService.getPosition();
					if (p != -1) {
						seekBar.setProgress(p);
						setCurrentTime(TimeFormatter.format(p));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					// A duration of -1 is shown as 0:00 total.
					p = audioService.getDuration();
					if (p != -1) {
						setTotalTime(TimeFormatter.format(p));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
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
	 * Creates the adapter on first use, with this activity as both listeners, and afterwards only
	 * swaps its playlist. It then scrolls to the row saved by savePlaylistState. If pendingExpand
	 * is set, it starts the first track when the service is stopped, or paused on another list.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio301295);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = Audio301295.this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt(STATE_TRACK_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (pendingExpand && playlist != null && audioService != null) {
				boolean s = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !s)) {
					playTrack(0);
				}
				pendingExpand = false;
			}
		}
	}

	/**
	 * The playlist itself is handed over through the manager's static setter before the intent
	 * starts, since the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent(
		  "com.mivorio.dev710560.app784255.Audio301295.PlaylistManager.action.SAVE", null,
		    Audio301295.this, Audio301295_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME",
		  PLAYLIST_FILENAME);
		Audio301295_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Requests a rebuild of the list from the track resource arrays. A new list built with the
	 * stored modes is first handed to the manager through its static setter; the intent carries
	 * the array ids and file name and asks for a save afterwards. The result arrives as
	 * PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent(
		  "com.mivorio.dev710560.app784255.Audio301295.PlaylistManager.action.EXPAND",
		  null, getApplicationContext(), Audio301295_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio301295/playlist_784255_710560_301295";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio301295_PlaylistManager.setCurrentPlaylist(expander.build());
		serviceIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio301295_track_files);
		serviceIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio301295_track_titles);
		serviceIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio301295_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio301295_track_types);
		serviceIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		serviceIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		startRefreshAnimation();
	}
}
