/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives a bound AudioService that does the playback. The playlist is either
 * built at once from resource arrays or, when Playlist.isExpandable says so, loaded or expanded by
 * the Audio301317_PlaylistManager service, whose results return as broadcasts to
 * PlaylistManagerReceiver. onStart binds the audio service and registers three receivers; onStop
 * saves the playlist, unbinds and unregisters them. AudioServiceReceiver keeps seek bar, buttons
 * and title in step, but only while the service plays this activity's playlist. Shuffle and repeat
 * modes live in shared preferences and are pushed to both the local playlist and the service's
 * copy. Context-menu selections are dispatched by group id to track info (fetched by background
 * tasks behind a progress dialog), sharing, cache and playback actions, and ringtone setting
 * through permission checks.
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
import android.content.res.AssetManager;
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

import com.mivorio.dev710560.app784255.CacheItem.CacheState;
import com.mivorio.dev710560.app784255.Playlist.ExpandMode;
import com.mivorio.dev710560.app784255.Playlist.RepeatMode;
import com.mivorio.dev710560.app784255.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control buttons and as PlaylistAdapter's listener for row clicks
 * and row context menus; refreshPlaylistList passes this instance to the adapter as both
 * listeners.
 */
public class Audio301317 extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackMenuListener {
	/**
	 * Group id of the track info entry in the row context menu; onContextItemSelected switches on
	 * group ids, so every CONTEXT_ value must stay distinct.
	 */
	private static final int CONTEXT_HEADER_TRACK_ID = 6;

	/**
	 * TRACK_TYPES_ID and TRACK_FILES_ID decide in onCreate whether the playlist is expandable, and
	 * all three ids are sent to the playlist manager by expandPlaylist; the same arrays are
	 * expanded in place when the playlist is not expandable.
	 */
	private static final int TRACK_TYPES_ID = R.array.Audio301317_track_types;
	private static final int TRACK_FILES_ID = R.array.Audio301317_track_files;
	private static final int TRACK_TITLES_ID = R.array.Audio301317_track_titles;

	private static boolean firstRun = true;

	// Dialogs
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Ids for showDialog; onCreateDialog builds each dialog once and onPrepareDialog refills it on
     * every show.
     */
    private static final int GET_TRACK_INFO_PROGRESS_DIALOG = 3;
    
	// Menu groups (for context menus)
	private static final int CONTEXT_RINGTONE_ID = 1;
	/**
	 * The ringtone, notification and alarm group ids 1 to 3 also serve as permission request
	 * codes: checkPermissionThenSetRingtone passes the type as requestCode and
	 * onRequestPermissionsResult switches on it, so these values must not clash with other request
	 * codes such as REQUEST_SETTINGS.
	 */
	private static final int CONTEXT_NOTIFICATION_ID = 2;
	private static final int CONTEXT_ALARM_ID = 3;
	private static final int CONTEXT_SHARE_ID = 4;
	/**
	 * Further context-menu group ids; onContextItemSelected handles each of them with the playlist
	 * index taken from the menu item id.
	 */
	private static final int CONTEXT_DOWNLOAD_AND_PLAY_ID = 11;
	private static final int CONTEXT_DOWNLOAD_ID = 12;
	private static final int CONTEXT_DELETE_FILE_ID = 13;
	private static final int CONTEXT_PLAY_ID = 14;
	private static final int CONTEXT_PLAY_NOW_ID = 15;
	private static final int CONTEXT_PAUSE_ID = 16;
	private static final int CONTEXT_STOP_ID = 17;
	private static final int CONTEXT_SEEK_TO_START_ID = 18;
	private static final int CONTEXT_REMOVE_FROM_CACHE_ID = 19;
	
	/**
	 * Bundle key for the track info dialog's scroll offset, written in onSaveInstanceState and
	 * read back in onCreate with a default of 0.
	 */
	private static final String TRACK_INFO_DIALOG_SCROLL_Y = "TrackInfoScrollY";
	
	/**
	 * Sent as the PLAYER_TYPE extra on the bind intent in onStart.
	 */
	private static final int DEFAULT_PLAYER_TYPE = 0;

	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Returns "audio_event": "Audio" lowercased plus the suffix.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	protected String getActivityTypeForAnalytics() {
		return "Audio"; 
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio301317_activity_title);
	}
	
	/**
	 * Resource passed to FallbackNames.getName when a share text would otherwise be empty; -1 is
	 * handed over as is.
	 */
	int fallbackNameRes = -1;
	
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	protected boolean isDetailActivity() {
		return false;
	}
	
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Request code for the system page that grants WRITE_SETTINGS; onActivityResult matches on it,
	 * and it stays clear of the permission request codes 1 to 3.
	 */
	private static final int REQUEST_SETTINGS = 50;

	/**
	 * Overwritten in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queueing behind it.
	 */
	private Toast toast = null;
	
	// Context menu options
	private boolean ringtoneAllowed = false;
	/**
	 * Together with ringtoneAllowed these gate both the entries added by onCreateTrackMenu and the
	 * handling in onContextItemSelected; as initialised, only sharing is enabled.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Read by onCreateOptionsMenu to show the share action or remove it from the menu.
	 */
	private boolean shareMenuVisible = true;
	
	// Services
	private AudioService audioService;
	/**
	 * Both references are set only by their ServiceConnection and are null until connected, which
	 * is why nearly every caller null-checks them.
	 */
	private AudioCacheService cacheService;
	
	// Service binding
	private boolean serviceBinding = false;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStart binds only when both are false, and onStop unbinds when either is true, so
	 * a bind still in flight is also released.
	 */
	private boolean serviceBound = false;
	private boolean cacheServiceBound;
	
	// Broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoader cacheHelper;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Cache state update
	private CacheStateUpdateTask cacheStateTask;
	
	// Track info
	private View trackInfoView;
	/**
	 * Track info dialog contents: showTrackInfo fills them, onPrepareDialog copies them into the
	 * views, and onSaveInstanceState/onCreate carry them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Item whose info is being fetched: set before GET_TRACK_INFO_PROGRESS_DIALOG is shown, read
	 * by onPrepareDialog to start the fetch, saved as a parcelable so a recreated activity
	 * restarts the fetch, and cleared when a result arrives or the dialog is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata task, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask currentTask;
	/**
	 * Compared against a stream URI in isNewBadHtml and carried across recreation under the
	 * "LastBad7Html" key; volatile so a write made on another thread is seen here.
	 */
	volatile String lastBadHtml;
	
	// Playlist management
	private boolean playlistExpandable;
	/**
	 * playlistExpandable marks a playlist owned by the manager service, which onStop saves and
	 * onRestart reloads. reloadOnConnect, when set, makes refreshPlaylistList or the service
	 * connection start track 0 and then clears itself. retainingInstance is set in
	 * onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean reloadOnConnect;
	private boolean retainingInstance;
	
	// Playlist views
	protected RecyclerView recyclerView;
	/**
	 * Also used to save and restore the list scroll position under the "listIndex" preference.
	 */
	protected LinearLayoutManager layoutManager;
	
	// Overflow menu
	private MenuItem refreshMenuItem;
	
	// Main toolbar
	private int toolbarColor;
	
	/**
	 * startProgressWhenReady remembers a spinner request made before the menu existed so
	 * onCreateOptionsMenu can replay it; needRefreshAction keeps the refresh item in the menu.
	 * Both survive recreation through the saved state.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * True from showTrackInfo until the info dialog's OK button or cancel; onPrepareDialog fills
	 * the views only while it is set.
	 */
	boolean showingTrackInfo;
	
	// Playlist
	private Playlist playlist;
	
	// UI components
	private SeekBar seekBar;
	/**
	 * Views are looked up lazily and cached; onStop and playTrack null trackTitleView and seekBar
	 * so the next use looks them up again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Last text put in the title view by setTrackTitleText; it survives recreation and is compared
	 * with R.string.no_track when playback stops.
	 */
	private String statusText;
	
	/**
	 * Ringtone request waiting for a permission; -1 in either field means none. They outlive the
	 * permission dialog and the Settings page, and are saved and restored with the instance state.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	// Blink state of the current time view while paused
	private boolean blinkOn = false;

	/**
	 * Created during activity construction, so it is bound to the main thread and its posted
	 * runnables may touch views.
	 */
	private final Handler handler = new Handler();

	/**
	 * With storage permission granted, the ringtone is set at once and the pending request
	 * cleared. Otherwise the type is kept in pendingRingtoneType and used as the request code, so
	 * onRequestPermissionsResult knows which sound to set; when the user denied before, an
	 * OK/Cancel explanation is shown first and only OK issues the request.
	 */
	private void checkPermissionThenSetRingtone(final int ringtoneType, final int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		
		// Check permission to write to external storage for setting ringtones or notification sounds
		int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Any ringtoneType other than the three ids falls through the switch and sets nothing.
		if (permission == PackageManager.PERMISSION_GRANTED) {
			// Can write to external storage - do it
			switch (ringtoneType) {
				case CONTEXT_RINGTONE_ID:
					setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_NOTIFICATION_ID:
					setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_ALARM_ID:
					setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			
			// clear pending request
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		} else {
			// Cannot write to external storage - Do we need to explain to the user?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// User denied permission before (but can ask again)
				// Show explanation and ask again on OK
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					// OK and Cancel share this listener, told apart by which; OK requests with the
					// stored pendingRingtoneType, and every other button drops the pending
					// request.
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Ask again for permission
								ActivityCompat.requestPermissions(Audio301317.this, 
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
										pendingRingtoneType);
								break;
								
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				// Back or a touch outside the dialog drops the pending request as well.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};
				showChoiceDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				// Request permission directly
				ActivityCompat.requestPermissions(
						this, 
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
						ringtoneType);
			}
		}
	}
	
	/**
	 * Starts a LOAD action on the playlist manager for the saved playlist file, passing
	 * maxAgeMillis as the allowed age; the outcome arrives at PlaylistManagerReceiver as
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers a fresh expansion. onCreate passes
	 * 86,400,000 (24 * 60 * 60 * 1000) normally and 0 when the track info dialog was open.
	 */
	private void loadPlaylistService(long maxAgeMillis) {
		Intent loadPlaylistIntent = new Intent("com.mivorio.dev710560.app784255.Audio301317.PlaylistManager.action.LOAD", null, this, Audio301317_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301317_playlist.json");
		loadPlaylistIntent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadPlaylistIntent);
	}
	
	/**
	 * True only for a non-null value that differs from lastBadHtml. With lastBadHtml "a": "a"
	 * gives false, "b" gives true, and null gives false whatever lastBadHtml holds.
	 */
	private boolean isNewBadHtml(String html) {
		boolean badTrack = false;
		if (html != null && !html.equals(lastBadHtml)) {
			badTrack = true;
		}
		return badTrack;
	}
	
	/**
	 * Shows the fetched metadata in the track info dialog; the listeners of the info tasks and the
	 * error paths of onPrepareDialog end up here. All dialog work is posted to the main-thread
	 * handler, so calling it from another thread is allowed.
	 */
	void showTrackInfo(final AudioItem trackItem, final TrackMetadata result) {
		// Clear current task before dismissing progress dialog!
		currentTask = null;
		pendingTrackItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					// removeDialog, unlike dismissDialog, discards the progress dialog, so
					// onCreateDialog builds a fresh one for the next request.
					removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
					
					String title = null;
					String shoutcast = null;
					
					String lineSeparator = System.getProperty("line.separator");
					
					// Compared by reference: only null or the exact instance from
					// TrackMetadata.empty() counts as no result. A song title goes below the item
					// title after a blank line, e.g. "My Station", two separators, then "Song".
					if (result != null && result != TrackMetadata.empty()) {
						// Valid result
						if (result.getSongTitle().length() > 0) {
							title = trackItem.title + lineSeparator + lineSeparator + result.getSongTitle();
						} else {
							title = trackItem.title;
						}
						
						// Five lines joined by the platform separator: online or offline (any
						// non-zero online counts as online), current and unique listeners, peak,
						// maximum and bitrate.
						shoutcast = (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator + 
								getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator + 
								getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator + 
								getString(R.string.metadata_bitrate, result.bitrate);
						
					} else {
						// Invalid result
						title = trackItem.title;
						shoutcast = "";
					}
					
					// Artist, album and year are emptied so onPrepareDialog hides their rows, and
					// the scroll offset restarts at the top.
					trackInfoTitle = title;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog runs onPrepareDialog, which reads the fields set above, so they
					// must be assigned before this call.
					showDialog(TRACK_INFO_DIALOG);
					isNewBadHtml(trackItem.uri);
				}
			});
		}
	}
	
	/**
	 * SEQUENTIAL and any other non-shuffle mode reset the shuffle icon with the inactive tint;
	 * SHUFFLE keeps the current drawable and switches to the active tint.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (view != null) {
			switch (mode) {
				case SEQUENTIAL:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					view.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Applies the mode to the local playlist and to the service's playlist, then updates the
	 * indicator, stores the mode and shows the optional toast. For SHUFFLE the service copy is
	 * reshuffled only when its order differs from the freshly shuffled local one or there is no
	 * local playlist: after onServiceConnected both fields can be the same object, whose order
	 * then matches, so it is shuffled once rather than twice.
	 */
	private void setPlaylistMode(ShuffleMode mode, String toastMessage) {
		// Set mode on playlist if there is one
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
    	// Set mode on active playlist if there is one
		Playlist currentPlaylist = (audioService != null ? audioService.getPlaylist() : null);
    	if (currentPlaylist != null) {
    		currentPlaylist.shuffleMode = mode;
    		if (mode == ShuffleMode.SHUFFLE) {
    			if (playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true) {
    				currentPlaylist.shuffle();
    			}
    		}
    	}
		
		// Update indicator
		updateShuffleIndicator(mode);
		
		// getPlaylistMode reads this key, so the indicator click in onClick toggles based on the
		// value written here.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * ONE_TRACK shows the repeat-one icon; ONE_TRACK and ALL_TRACKS end up tinted with
	 * activeColor, OFF and unknown modes with inactiveColor.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Pushes the repeat mode to the service first, then to the local playlist, redraws the
	 * indicator, stores the mode under "REPEAT_MODE" and shows the toast when one is given.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * OK and Cancel go to the same listener, which must branch on the button id; cancelListener
	 * covers back and touches outside.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		    .setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * A playing service counts only when it plays this activity's playlist, so a different
	 * playlist playing elsewhere leaves the Play button showing. Exactly one of the two buttons is
	 * visible once both are found.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Empty or null messages show nothing.
	 */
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
	 * Before API 23 (M) there is no runtime check and true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}
	
	/**
	 * Stores the request, then offers to open the system page where the user grants WRITE_SETTINGS
	 * to this package; the page returns through onActivityResult with REQUEST_SETTINGS, and
	 * declining or cancelling drops the request.
	 */
	private void checkWriteSettingsThenSetRingtone(final int ringtoneType, final int trackIndex) {
		// Setting a default sound needs WRITE_SETTINGS, which the user grants on a Settings page
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Open the Settings page to grant the permission
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev710560.app784255"));
					startActivityForResult(intent, REQUEST_SETTINGS);
					break;
					
				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};
		showChoiceDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}
	
	/**
	 * resultCode is not consulted; the permission is read again instead. When it was granted and a
	 * full request is still pending, the flow continues with the storage permission check; when it
	 * was not, the request is dropped.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SETTINGS) {
			// User came back from Settings page - check again for WRITE_SETTINGS permission
			if (canWriteSettings()) {
				// Permission granted
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					checkPermissionThenSetRingtone(pendingRingtoneType, pendingTrackIndex);
				}
			} else { // Permission not granted
				// Clear pending request
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}	
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Tints used by the indicators and controls; applyThemeColors replaces them.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	
	/**
	 * A textColor of -1 means no palette color: activeColor then becomes the toolbar theme's text
	 * color when the toolbar_theme attribute resolves, and otherwise keeps its old value.
	 * inactiveColor is derived from the toolbar theme and activeColor when the theme exists, else
	 * equals activeColor. Called from onCreate with -1 and from onToolbarSwatchReady; the shuffle
	 * and repeat indicator updates later retint those two icons per mode.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			// No text color from the palette - use the toolbar theme's text color if there is one
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarTheme));	
			}
		} else {
			// Use color from palette for color accent
			activeColor = textColor;
		}
		
		inactiveColor = activeColor;
		
		// Use the toolbar theme's text color to set the "inactive" color if there is one
		// Otherwise stick with the palette color
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			int inactiveTextColor = ThemeUtils.getThemeColor(this, toolbarTheme);
			inactiveColor = ThemeUtils.getSecondaryTextColor(inactiveTextColor, activeColor);
		}
		
        // Set text color on control buttons
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}
	
	/**
	 * A toolbarColor of -1 leaves the controls background untouched, but the text colors are
	 * applied either way.
	 */
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		
		applyThemeColors(textColor);
	}
	
	/**
	 * Sets the track at trackIndex as the given sound by starting SetRingtoneService with the
	 * item, the playlist folder and the type. It refuses, with a long toast, when external storage
	 * is not mounted, there is no playlist, the index is invalid, the track is a live stream, or a
	 * ringtone is requested on a device without telephony.
	 */
	private void setRingtoneFromPlaylist(int trackIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
	    	if (playlist != null) {
	        	AudioItem audioItem = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);

	        	if (audioItem != null) {
	        		// Valid track
	    			if (audioItem.type.isLiveStream()) {
	    				// Streaming
	    				Toast.makeText(this, 
		        				getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), 
	        				Toast.LENGTH_LONG).show();
	    			} else {
	    				// Check to make sure this isn't a ringtone on a device without phone
	    				if (isPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
	    					// It's a phone or not setting a ringtone
	    					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
	    					setRingtoneIntent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_ITEM", audioItem);
	    					setRingtoneIntent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	    					setRingtoneIntent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	    					
	    					// SetRingtoneService reports back with RINGTONE_SET or ERROR
	    					// broadcasts, which SetRingtoneReceiver listens for.
	    					startService(setRingtoneIntent);
	    				} else {
	    					// No phone and we're trying to set a ringtone => disallow this
			    			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	    				}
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
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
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
	 * A device counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE; if the manager
	 * is unavailable it is assumed to be one.
	 */
	private boolean isPhone() {
		boolean isPhone = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			int phoneType = manager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
				isPhone = false;
		}
		return isPhone;
	}

	/**
	 * Reconciles the cache service's records with the playlist and the audio service off the main
	 * thread, returning whether anything changed; the activity field must be assigned before
	 * execute. onPostExecute repaints the list only for a change in a task that was not cancelled.
	 */
	final class CacheStateUpdateTask extends AsyncTask {

		Audio301317 activity;
		
		protected void onCancelled() {
		}

		protected Object doInBackground(Object[] params) {
			int count;
			AudioItem audioItem;
			String uri;
			CacheItem cacheItem;
			boolean cachingEnabled;
			boolean downloadOff;
			boolean changed = false;
			
			if (activity.playlist != null && activity.cacheService != null) {
				cachingEnabled = CacheSettings.isCachingEnabled();
				// True when auto-download is enabled; with it, queued downloadable non-stream
				// items start downloading in the loop below.
				downloadOff = CacheSettings.isAutoDownloadEnabled();
				
				// Update cache status from currently playing and paused tracks
				if (activity.audioService != null) {
					Playlist p = activity.audioService.getPlaylist();
					boolean isPlaylist = activity.playlist.isSamePlaylist(p);
					// AudioItem.empty() stands in when the service plays another playlist, so no
					// row matches as the current track.
					AudioItem playlistItem = (isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					
					count = activity.playlist.size();
					// The loop checks isCancelled on every item so cancel(true) from onStop ends
					// the pass early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							uri = audioItem.uri;
							
							boolean isCurrentTrack = audioItem.matches(playlistItem);
							
							// Check cache item for deletion and status
							if (activity.cacheService.hasItem(uri)) {
								cacheItem = activity.cacheService.getItem(uri);
								// Check to make sure cached file still exists
								if (cacheItem.complete) {
									boolean cacheExists = false;
									if (cachingEnabled) {
										if (activity.cacheService != null && uri != null && uri.length() > 0) {
											File tmpFile = new File(activity.cacheService.getItemPath(uri));
											if (tmpFile.exists()) {
												cacheExists = true;
											}
										}
									}
									if (!cacheExists) {
						   				// No file - unmark previously marked items
										activity.cacheService.setItemComplete(uri, false);
										changed = true;
						    		}
								}
								
								CacheState state = cacheItem.state;
								if (downloadOff && state == CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.startDownload(audioItem.uri, false, false);
									}
								} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
									// Was playing previously - mark it stopped unless
									// this is the current track
									if (!isPlaylist || !isCurrentTrack) {
										activity.cacheService.setItemStatus(uri, CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track then gets STREAMING, PLAYING or PAUSED from the
							// service; a current track that is neither playing nor paused keeps
							// its recorded state.
							if (isPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setItemStatus(uri, CacheState.PLAYING);
										changed = true;
									}
								} else {
									if (activity.audioService.isPaused()) {
										activity.cacheService.setItemStatus(uri, CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// Without an audio service only the missing-file check runs.
					count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							uri = audioItem.uri;
							
							// Check cache item for deletion
							if (activity.cacheService.hasItem(uri)) {
								cacheItem = activity.cacheService.getItem(uri);
								// Check to make sure cached file still exists
								if (cacheItem.complete) {
									boolean cacheExists = false;
									if (cachingEnabled) {
										if (activity.cacheService != null && uri != null && uri.length() > 0) {
											File tmpFile = new File(activity.cacheService.getItemPath(uri));
											if (tmpFile.exists()) {
												cacheExists = true;
											}
										}
									}
									if (!cacheExists) {
						   				// No file - unmark previously marked items
										activity.cacheService.setItemComplete(uri, false);
										changed = true;
						    		}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
			}
			
			// Boxed so onPostExecute can cast the Object result back to Boolean.
			return new Boolean(changed);
		}
		
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			
			if (!isCancelled()) {
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * Called once per id until removeDialog. The info dialog's inflated view is kept in
	 * trackInfoView because onPrepareDialog and onSaveInstanceState read it; both OK and cancel
	 * clear showingTrackInfo so a recreated activity does not reopen it.
	 */
	protected Dialog onCreateDialog(int id) {	
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG:
		    	LayoutInflater factory = LayoutInflater.from(this);
		    	trackInfoView = factory.inflate(R.layout.audio_track_info, null);
		        
		        dialog = 
					new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
			        	.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
			        	})
			        	.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialogXXX) {
								showingTrackInfo = false;
							}
			        	})
						.create();
				break;
				
			case GET_TRACK_INFO_PROGRESS_DIALOG:
            	ProgressDialog progressDialog = new ProgressDialog(this);
            	dialog = progressDialog;
            	progressDialog.setMessage(getString(R.string.getting_track_info));
            	progressDialog.setIndeterminate(true);
            	// Cancelling stops and forgets the task and removes the dialog so the next request
            	// builds a new one; once a result has cleared currentTask, a cancel does nothing.
            	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    				public void onCancel(DialogInterface dialogXXX) {
    					if (currentTask != null) {
        					currentTask.cancel(true);
        					currentTask = null;
        					pendingTrackItem = null;
        					removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
    					}
    				}
            	});
				break;
				
			default: 
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * Runs on every showDialog. For the info dialog it copies the stored strings into the views,
	 * hiding heading, divider and text for any null or empty field. For the progress dialog,
	 * showing it is what starts the fetch for pendingTrackItem, so a dialog restored after
	 * recreation starts the fetch again.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
		        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
		        if (textView != null) {
		        	// A null or empty title shows R.string.track_has_no_title instead.
		        	if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
		        		textView.setText(trackInfoTitle);
		        	} else {
			        	textView.setText(getString(R.string.track_has_no_title));
		        	}
		        }
		        
		        // Artist line
		        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		        View artistLine = trackInfoView.findViewById(R.id.artist_line);
    			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				    if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			    
		        // Album line
		        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		        View albumLine = trackInfoView.findViewById(R.id.album_line);
    			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				    if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			    
		        // Year line
		        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		        View yearLine = trackInfoView.findViewById(R.id.year_line);
    			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			    if (trackInfoYear != null && trackInfoYear.length() > 0) {
			    	if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			
		        // Shoutcast line
		        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
    			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			    	if (shoutcastHeading != null) {
			    		shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			    
		        // Description line
		        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
    			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
			    	if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the text has been laid out; it
						// restores the offset saved in onSaveInstanceState, and only when a
						// description is shown.
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							final ScrollView scrollView1 = scrollView;
				    		scrollView.post(new Runnable() {
				    			public void run() {
				    				scrollView1.scrollTo(0, trackInfoScrollY);
				    			}
				    		});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GET_TRACK_INFO_PROGRESS_DIALOG) {
			AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				final AudioItem ai = audioItem;
				
				// Streams are queried with MetadataTask, asset files are read from a file
				// descriptor, and everything else is fetched by URI. A stream whose URI fails
				// isNewBadHtml skips the fetch and shows the dialog with an empty result.
				if (audioItem.type.isLiveStream()) {
					if (isNewBadHtml(audioItem.uri)) {
						pendingTrackItem = audioItem;
						
						TrackInfoTask.Listener listener = new Audio301317_MetadataListener(this, ai);
						
						MetadataTask task = new MetadataTask(listener);
						// currentTask is set before execute so the progress dialog's cancel can
						// reach the task.
						currentTask = task;
						task.execute(audioItem.uri);
					} else {
						showTrackInfo(ai, TrackMetadata.empty());
					}
	    		} else {
					pendingTrackItem = audioItem;
					
					// Show track info with audio file metadata
					TrackInfoListener listener = new Audio301317_TrackInfoListener(this, ai);
	    			
	        		// Track is not streaming - check to see if we can pull metadata locally
					if (ai.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						currentTask = task;
						try {
							// Asset path example: folder "music" and uri "a.mp3" give
							// "music/a.mp3"; with a null or empty folder the uri is used alone.
							String fileName = ai.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							AssetManager assets = getAssets();
							AssetFileDescriptor afd = assets.openFd(fileName);
							task.execute(afd);
						} catch (IOException e) {
							// On failure the task is dropped and a runnable for the item is posted
							// to the handler instead of a metadata result.
							e.printStackTrace();
							currentTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio301317_ShowTrackRunnable(this, ai));
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(listener);
						currentTask = task;
						task.execute(audioItem.uri);
					}
	    		}
			} else {
				// Without a pending item a toast runnable is posted instead of starting a fetch.
				if (handler != null) {
					handler.post(new Audio301317_ToastRunnable(this));
				}
			}
		}
	}
	
	/**
	 * Sets up the screen in order: inflates the controls stub, wires the buttons, prepares the
	 * list, restores saved state, obtains the playlist (from the manager service or built in
	 * place), routes volume keys to music, shows the ad, records the display rotation and applies
	 * default colors. Binding and receivers wait for onStart.
	 */
	public void onCreate(Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio301317_activity_title);
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With -1 (View.NO_ID) the inflated root keeps the id declared in its own layout
			// rather than taking one from the stub.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				// Failed to inflate - get rid of stub so it doesn't consume space
				stub.setVisibility(View.GONE);
			}
		}
		
		ImageButton button = null;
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
		button = (ImageButton)findViewById(R.id.prev);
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
		
        // Initialize list
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows do not change the list's size, so RecyclerView can skip relayout of the whole list
        // on adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean wasShowingTrackInfo = false;
		
		// Restore state after a configuration change
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch counts as an open dialog: with a restored pendingTrackItem this is
			// true even when ShowingTrackInfo was false, and it makes the playlist load below use
			// a maximum age of 0.
			wasShowingTrackInfo = (pendingTrackItem != null ? true : showingTrackInfo);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_DIALOG_SCROLL_Y, 0);
			
	    	statusText = savedInstanceState.getString("StatusText");
	    	if (statusText != null) {
	    		// The saved title is shown at once, before the service reconnects and sends new
	    		// text.
	    		setTrackTitleText(statusText);
	    	}
	    	
	    	startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	    	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }

		// Cleared here so a leftover value never starts track 0 on the first connection.
		reloadOnConnect = false;

		// When the manager is idle, an expandable playlist is requested from it (shown later via
		// broadcast) and any other playlist is built in place and shown now. When it is busy, the
		// flags are recomputed only on a fresh start, and the spinner is shown if it is expanding.
		if (!Audio301317_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_ID, TRACK_FILES_ID);		
			if (playlistExpandable) {
				// Playlist has to be loaded or expanded
				// Show indeterminate progress animation in action bar
				needRefreshAction = true;
				// Example: normally 24 * 60 * 60 * 1000 = 86,400,000 ms, so a saved playlist up to
				// one day old is accepted; 0 is passed when the track info dialog was open or
				// pending.
				loadPlaylistService(!showingTrackInfo && !wasShowingTrackInfo ? 24 * 60 * 60 * 1000 : 0);
			} else {
				// Populated playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same id is given to the expander in expandPlaylist.
				expander.id = "Audio301317/playlist_784255_710560_301317";
				
				Playlist.PlaylistExpander tracks = expander.expand(this, R.array.Audio301317_track_files, 
							R.array.Audio301317_track_titles, 
							R.array.Audio301317_track_descriptions, 
							R.array.Audio301317_track_types);
				
				tracks.expandMode = ExpandMode.AUTOMATIC;
				// Modes come from the stored preferences so the rebuilt playlist starts in the
				// user's last choice.
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				
				playlist = tracks.build();
				       
	        	refreshPlaylistList();
			}
		} else {
			// Playlist manager service is in the middle of a task
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_ID, TRACK_FILES_ID);
				needRefreshAction = playlistExpandable;
			}
			if (Audio301317_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		
        // Allow volume control on music streams
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
    	LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    	AdHelper.showAd(this, layout, AdOptions.Style.DEFAULT);
    	
    	// The current rotation is stored in displayRotation.
    	Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	if (display != null) {
    		displayRotation = display.getRotation();
    	}
    	
    	// -1 means no palette color yet, so the toolbar theme's colors apply until
    	// onToolbarSwatchReady delivers one.
    	applyThemeColors(-1);
	}
	
	private int displayRotation = -1;
	
	/**
	 * Creates the adapter on the first call and later swaps in the new playlist, then scrolls to
	 * the row saved by saveListState. With reloadOnConnect set and a bound service, track 0 starts
	 * when the service is stopped, or paused on another playlist; paused on this playlist or
	 * playing leaves it alone, and the flag is cleared either way.
	 */
	private void refreshPlaylistList() {
		
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio301317));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			
			if (reloadOnConnect && playlist != null && audioService != null) {
				boolean matchesPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matchesPlaylist)) {
					// Stopped or paused on another playlist -----> start the first track
					playTrack(0);
				}
				reloadOnConnect = false;
			}
		}
	}
	
	/**
	 * Reads the stored name, defaulting to OFF. RepeatMode.valueOf throws for a name that is not a
	 * constant, so mode stays null, and the playlist, service and OFF fallbacks are used, only
	 * when prefs is null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL; valueOf throws
	 * on an unknown stored name.
	 */
	private ShuffleMode getPlaylistMode() {
		ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (-1), for
	 * refreshPlaylistList to restore; player state and current index are added only when there is
	 * a playlist. Runs in onPause and before a manual refresh.
	 */
	private void saveListState() {
		// Save row position for list view
		if (layoutManager != null) {
			final int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			int saveIndex = (index != -1 ? index : 0);
			
			// Save to preferences
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", saveIndex);
					
					// Only save states if we have a reference to the playlist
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
	 * True only when the service is bound and holds the same playlist as this activity; receivers,
	 * seek bar and buttons use it to ignore playback of other playlists.
	 */
	private boolean isPlayingPlaylist() {
		boolean isPlayingPlaylist;
		Playlist p;
		
		if (audioService != null) {
			p = audioService.getPlaylist();
		} else {
			p = null;
		}
		isPlayingPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(p);
		
		return isPlayingPlaylist;
	}
	
	/**
	 * Refreshes the player type, binds the audio service unless a bind is bound or pending, and
	 * registers each receiver only if it is not registered yet; onStop unregisters them and nulls
	 * the fields, so each start registers fresh ones.
	 */
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to service if we haven't already
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent bindIntent = new Intent("com.mivorio.dev710560.app784255.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", DEFAULT_PLAYER_TYPE);
			bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.Audio301317.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev710560.app784255.Audio301317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev710560.app784255.Audio301317.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev710560.app784255.Audio301317.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev710560.app784255.Audio301317.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		updateSeekBar();
	}
	
	/**
	 * On connection the service instance is taken from the binder and the seek bar synced. If the
	 * service holds a non-empty playlist that is the same as ours, its copy replaces the local one
	 * so both sides share current index and state; if it holds none or an empty one, ours is given
	 * to it; a different non-empty playlist is left playing. Then indicators are refreshed from
	 * the stored modes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			
			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0) {
					if (playlist.isSamePlaylist(p)) {
						// Same playlist -- use the service's copy
						playlist = p;
						
				        audioService.startIndex = 0;
				        audioService.setAutoPlay(false);
						
				        // Update list view with new track data
				        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				} else {
					// No playlist is set on service -- let's give it ours.
					audioService.setPlaylist(playlist);
			        audioService.startIndex = 0;
			        audioService.setAutoPlay(false);
				}
				
				// A reload requested before the service connected starts track 0 now, but only
				// when there is a local playlist.
				if (reloadOnConnect) {
					playTrack(0);
	    			reloadOnConnect = false;
				}
			}
			
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Called when the connection is lost unexpectedly; audioService keeps the old reference.
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	
	/**
	 * Tells the cache service which file holds this screen's cache records as soon as it connects.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			cacheService.setCacheFile("Audio301317_cache.dat");
		}

		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			cacheHelper = null;
		}
	};
	
	/**
	 * Each Blinker tick toggles the current time view between visible and invisible; stopBlinking
	 * stops the ticks and forces it visible.
	 */
	private Blinker blinkHandler = new Blinker(new Runnable() {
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
	
    /**
     * Moves the seek bar once per second while the service plays: each run reposts itself after
     * 1000 ms only if playback continues, so the loop ends on pause or stop and updateSeekBar
     * restarts it. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// audioService method returns -1 for non-seekable sources
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Does nothing until the current time view has been looked up.
	 */
	private void stopBlinking() {
		if (blinkHandler != null && currentTimeView != null) {
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void startBlinking() {
		if (blinkHandler != null) {
			blinkHandler.start();
		}
	}
	
	/**
	 * Used when playback stops: zeroes the bar and shows 0:00.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Looks the seek bar up again every time, since onStop drops the reference. The bar is enabled
	 * only while the service holds this playlist; max and the total time come from the duration
	 * (-1 shows 0:00), the title is refreshed when trackTitleView was dropped, and the
	 * once-per-second update starts if playback is running.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					
					if (trackTitleView == null) {
						// Place title of selected position into track title
						setTrackTitleText(audioService.getNowPlayingText());
					}
					
					// audioService method returns -1 for non-seekable sources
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
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					// Only user drags seek; setProgress calls from the update loop also trigger
					// this callback but are filtered out by fromUser.
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								 }
								 setCurrentTimeText(TimeFormatter.format(progress));
							}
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
	 * Builds the share text for an item: title "Song", artist "A" and year "1999" give "Song (A,
	 * 1999)". A remote item gets a space and its URI appended, and an item without a title uses
	 * its URI. A non-empty result is wrapped in R.string.listening_to.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				nowPlayingText = audioItem.title;
				
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Examples: artist and year give "Song (A, 1999)", album only gives "Song (B)",
				// and with no metadata the text stays "Song".
				if (hasArtist || hasAlbum || hasYear) {
					String metadata = nowPlayingText + " (";
					if (hasArtist) {
						metadata += artist;
						if (hasAlbum) {
							metadata += ", " + album;
						}
						if (hasYear) {
							metadata += ", " + year;
						}
					} else if (hasAlbum) {
						metadata += album;
						if (hasYear) {
							metadata += ", " + year;
						}
					} else if (hasYear) {
						metadata += year;
					}
					metadata += ")";
					nowPlayingText = metadata;
				}
				
				// Append the URI for remote items
				if (audioItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.uri;
				}
			} else {
				// No title
				if (audioItem.uri != null && audioItem.uri.length() > 0) {
					nowPlayingText = audioItem.uri;
				} else {
					nowPlayingText = "";
				}
			}
		} else {
			// Invalid item
			nowPlayingText = "";
		}
			
		// A non-empty result is wrapped in R.string.listening_to; an empty one stays empty so
		// callers can substitute the fallback name.
		nowPlayingText = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
		
		return nowPlayingText;
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds the player, unregisters receivers so broadcasts no longer reach a
	 * stopped screen, and drops cached views so onStart looks them up again.
	 */
	protected void onStop() {
		super.onStop();
		
    	// Save playlist
		if (playlistExpandable && !Audio301317_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
        if (cacheStateTask != null) {
        	cacheStateTask.cancel(true);
        	cacheStateTask = null;
        }
		
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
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
		hideRefreshAction();
	}

	/**
	 * The playlist is handed to the manager through its static setter before the SAVE intent
	 * starts the service; the manager reports with PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301317.PlaylistManager.action.SAVE", null, this, Audio301317_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301317_playlist.json");
		Audio301317_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * The share item, when kept, is always shown as an action with the share icon. The refresh
	 * item exists only while needRefreshAction is set, and a spinner requested before this point
	 * is shown now that the item is known.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareMenuVisible) {
        	// Set up share menu
        	MenuItem item = menu.findItem(R.id.share);
        	if (item != null) {
	            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    
	            if (item != null) {
	            	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        		item.setIcon(R.drawable.ic_share_black_24dp);
	            }
        	}
        } else {
        	// Remove share menu item
        	menu.removeItem(R.id.share);
        }

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);	        	
		}
		
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	/**
	 * Refresh saves the scroll position, then starts a new expansion. Repeat items are handled
	 * only with a playlist. Shuffle items return false after applying the mode, so the super class
	 * also sees them.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
				
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				Audio301317.getEventName();
				Audio301317.this.getActivityTitleForAnalytics();
				handled = true;
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
				
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
				
			case R.id.share: {
				String text = "";
				// Share text prefers the service's current track; without one it builds text from
				// the local playlist's current item, and failing both uses the fallback name.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					// The placeholder text R.string.no_track is not shared.
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, FallbackNames.getName(this, fallbackNameRes));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
				
			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
				
			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
				
			// Stop goes through the service's stop intent rather than a direct call.
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
				
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Saves the list position each time the screen leaves the foreground.
	 */
	protected void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * On returning from the stopped state, an expandable playlist is refreshed from the manager's
	 * stored status: EXPANDED expands again, SAVED loads the saved file with a 24-hour maximum
	 * age, and any other status does nothing.
	 */
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio301317_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Use stored version of playlist
				long maxAge = (24 * 60 * 60 * 1000);
				loadPlaylistService(maxAge);				
			}
		}
	}
	
	protected void onUserLeaveHint() {
	}
	
	/**
	 * onSaveInstanceState runs before this, so clearing pendingTrackItem here does not lose a
	 * fetch that a recreated activity should restart.
	 */
	protected void onDestroy() {
		super.onDestroy();

		if (blinkHandler != null) {
			blinkHandler.stop();
		}
        
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		
		pendingTrackItem = null;
		audioService = null;
	}
	
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	protected void onResume() {
		super.onResume();
    }
	
	/**
	 * The scroll offset is written only while the info dialog is shown and inflated; otherwise the
	 * key is absent and onCreate reads 0.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("PendingRingtoneType", pendingRingtoneType);
		outState.putInt("PendingTrackIndex", pendingTrackIndex);
        
        if (pendingTrackItem != null) {
        	outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
        	if (scrollView != null) {
        		trackInfoScrollY = scrollView.getScrollY();
        		outState.putInt(TRACK_INFO_DIALOG_SCROLL_Y, trackInfoScrollY);
        	}
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
       
        outState.putString("StatusText", statusText);
	}

	/**
	 * The pending ringtone request is restored here, after onStart, rather than in onCreate.
	 */
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneType", -1);
		pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
	}
	
	public Object onRetainCustomNonConfigurationInstance() {
		
    	retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
	 * is shown; unknown repeat modes check Off.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;
		SubMenu subMenu;
		int playlistItemID;
		
		// Check shuffle menu item on submenu
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
		        playlistItemID =
		        	(getPlaylistMode() == ShuffleMode.SEQUENTIAL ? 
		        		R.id.shuffle_mode_off : 
		        		R.id.shuffle_mode_on);
				menuItem = subMenu.findItem(playlistItemID);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		
		// Check repeat menu item on submenu
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
		        int repeatItemID;
		        RepeatMode mode = getRepeatMode();
		        switch (mode) {
		        	case OFF:
		        		repeatItemID = R.id.repeat_mode_off;
		        		break;
		        	case ONE_TRACK:
		        		repeatItemID = R.id.repeat_mode_single;
		        		break;
		        	case ALL_TRACKS:
		        		repeatItemID = R.id.repeat_mode_all;
		        		break;
		        	default:
		        		repeatItemID = R.id.repeat_mode_off;
		        		break;
		        }
		        menuItem = subMenu.findItem(repeatItemID);
		        if (menuItem != null) {
		        	menuItem.setChecked(true);
		        }
			}
		}
	    
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The request code is the ringtone type chosen earlier. Denied or empty results do nothing,
	 * and the pending request is cleared in every case, including codes passed to the super class.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case CONTEXT_RINGTONE_ID:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CONTEXT_NOTIFICATION_ID:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CONTEXT_ALARM_ID:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}
	
    /**
     * Each menu item carries the action in its group id and the playlist index in its item id (see
     * onCreateTrackMenu). An item id of -1 goes to the default handling. Every recognised group
     * returns true, even when its action was skipped.
     */
    public boolean onContextItemSelected(MenuItem item) {
    	
    	boolean handled;
    	
    	int index = item.getItemId();
    	if (index != -1) {
	    	switch (item.getGroupId()) {
	    	
	    		case CONTEXT_RINGTONE_ID:
	    			if (ringtoneAllowed) {
	    				// Without WRITE_SETTINGS the user is first sent to grant it;
	    				// onActivityResult then continues with the storage permission check.
	    				if (canWriteSettings()) {
		    				checkPermissionThenSetRingtone(CONTEXT_RINGTONE_ID, index);
	    				} else {
	    					checkWriteSettingsThenSetRingtone(CONTEXT_RINGTONE_ID, index);
	    				}
	    			}
	    			break;
	    			
	    		case CONTEXT_NOTIFICATION_ID:
	    			if (notificationAllowed) {
	    				if (canWriteSettings()) {
		    				checkPermissionThenSetRingtone(CONTEXT_NOTIFICATION_ID, index);
	    				} else {
	    					checkWriteSettingsThenSetRingtone(CONTEXT_NOTIFICATION_ID, index);
	    				}
	    			}
	    			break;
	    			
	    		case CONTEXT_ALARM_ID:
	    			if (alarmAllowed) {
	    				if (canWriteSettings()) {
		    				checkPermissionThenSetRingtone(CONTEXT_ALARM_ID, index);
	    				} else {
	    					checkWriteSettingsThenSetRingtone(CONTEXT_ALARM_ID, index);
	    				}
	    			}
	    			break;
	    			
	    		case CONTEXT_SHARE_ID:
	    	    	if (shareAllowed) {
	    				Intent intent = null;
	    				if (playlist != null) {
	    					AudioItem audioItem = playlist.getItem(index);
	    					if (audioItem != null) {
	    						// buildNowPlayingText returns an empty string for an item with
	    						// neither title nor URI, which then falls back to the fallback
	    						// name.
	    						String text = buildNowPlayingText(audioItem);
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
	    			break;
	    			
	    		case CONTEXT_HEADER_TRACK_ID:
	    			if (playlist != null) {
	    				AudioItem audioItem = playlist.getItem(index);
	    				if (audioItem != null) {
	    					audioItem.type.isLiveStream();
			    			// Showing the progress dialog makes onPrepareDialog start the fetch
			    			// for this item.
			    			pendingTrackItem = audioItem;
			    			showDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
	    				}
	    			}
	    			break;

	    		case CONTEXT_DOWNLOAD_AND_PLAY_ID:
	    			if (playlist != null) {
		    			AudioItem audioItem = playlist.getItem(index);
		    			if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
	    					// Downloadable and not streaming
	    					if (cacheService != null) {
			    				// The third argument differs between the two download entries:
			    				// true here, false for the plain download. Without a bound cache
			    				// service the same request goes out as a DOWNLOAD intent with
			    				// FROM_URI and AUTOPLAY extras.
			    				cacheService.startDownload(audioItem.uri, false, true);
	    					} else {
								Intent intent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", true);
								startService(intent);
	    					}
    		    			Audio301317.getEventName();
    		    			Audio301317.this.getActivityTitleForAnalytics();
		    			}
	    			}
	    			break;
	    			
	    		case CONTEXT_DOWNLOAD_ID:
	    			if (playlist != null) {
		    			AudioItem audioItem = playlist.getItem(index);
		    			if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
	    					// Downloadable and not streaming
	    			    	if (cacheService != null) {
	    				        cacheService.startDownload(audioItem.uri, false, false);
	    			    	} else {
								Intent intent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", false);
								startService(intent);
	    			    	}
		    			}
	    			}
	    			break;
	    			
	    		case CONTEXT_DELETE_FILE_ID:
	    			if (playlist != null && cacheService != null) {
	    				AudioItem audioItem = playlist.getItem(index);
    					if (audioItem != null) {
        					cacheService.deleteCachedFile(audioItem.uri);
        				}
	    			}
	    			break;

	    		case CONTEXT_PLAY_ID:
	    			playTrack(index);
	    			Audio301317.getEventName();
	    			Audio301317.this.getActivityTitleForAnalytics();
	    			break;
	    			
	    		case CONTEXT_PLAY_NOW_ID:
	    			playTrack(index);
	    			Audio301317.getEventName();
	    			Audio301317.this.getActivityTitleForAnalytics();
	    			break;
	    			
	    		case CONTEXT_PAUSE_ID:
	    	    	// Pause and stop act only on the current track of the playlist the service is
	    	    	// playing; otherwise nothing happens.
	    	    	if (audioService != null && playlist != null
	    	    			&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
    					audioService.startIndex = 0;
    					audioService.setAutoPlay(false);
    					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	    	    	}
	    			break;
	    			
	    		case CONTEXT_STOP_ID:
	    	    	if (audioService != null && playlist != null
	    	    			&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
    					audioService.startIndex = 0;
    					audioService.setAutoPlay(false);
    					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	    	    	}
	    			break;
	    			
	    		case CONTEXT_SEEK_TO_START_ID:
	    	    	if (audioService != null && playlist != null) {
	    	    		boolean updateListData;
	    				// For the current track of the playing playlist the service seeks to 0;
	    				// for any other track only the stored rank is reset. In both cases the
	    				// list repaints, but only when a cache service is bound or the service was
	    				// seeked.
	    				if (playlist.isSamePlaylist(audioService.getPlaylist())
	    					&& playlist.isCurrentIndex(index)) {
	    					// Is actively playing and current track
	    					audioService.startIndex = 0;
	    					audioService.setAutoPlay(false);
	    					
	    					// Seek to start
	    					audioService.seekTo(0);
	    	    			
	    					if (cacheService != null) {
	    						cacheService.setItemRank(playlist.getUri(index), 0);
	    					}
	    					updateListData = true;
	    				} else if (cacheService != null) {
	    					// Reset the stored position so it's reflected in the list view
	    					cacheService.setItemRank(playlist.getUri(index), 0);
	    					updateListData = true;
	    				} else {
	    					updateListData = false;
	    				}
	    				
	    				if (updateListData) {
	    		    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    					if (adapter != null) {
	    						adapter.notifyDataSetChanged();
	    					}
	    				}
	    	    	}
	    			break;
	    			
	    		case CONTEXT_REMOVE_FROM_CACHE_ID:
	    			if (playlist != null) {
	    				AudioItem audioItem = playlist.getItem(index);
	    				if (audioItem != null) {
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
	    			
	    		// Unknown groups return straight away, skipping handled = true.
	    		default:
	    			// fall back to default behavior
	    			return super.onContextItemSelected(item);
	    	}
	    	handled = true;
    	} else {
    		// fall back to default behavior
    		handled = super.onContextItemSelected(item);
    	}
    	
    	return handled;
    }
    
	// handle button activities
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Play
				if (audioService != null) {
					// Play hands this playlist to the service and starts at its current index (0
					// without a playlist).
					audioService.setPlaylist(playlist);
					
					// Reset index internally before starting
					audioService.startIndex = 0;
					Intent intent = new Intent(
							audioService.getPlayAction(), 
							null, 
							this, 
							audioService.getClass());
					
					// Set track index of currently playing playlist
					int index = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", index);
					
					// Set player type
					intent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
					
					// Send Intent to start playing
					startService(intent);
					
						Audio301317.getEventName();
						Audio301317.this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				// Pause
				if (audioService != null) {
					startService(new Intent(
							audioService.getPauseAction(), 
							null, 
							this, 
							audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				// Stop
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(), 
							null, 
							this, 
							audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Previous track
				boolean isPlayingPlaylist = isPlayingPlaylist();
				// While the service plays this playlist, previous and next go to it as intents;
				// otherwise only the local cursor moves and the list repaints so the selection
				// shows.
				if (isPlayingPlaylist) {
					// Playlist is active - let the service skip back
			        Intent intent = new Intent(audioService.getPreviousAction(), 
							null, 
							this, 
							audioService.getClass());
			        
			        // Fire intent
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
				// Next track
				boolean isPlayingPlaylist = isPlayingPlaylist();
				if (isPlayingPlaylist) {
					// Playlist is active - let the service skip forward
			        Intent intent = new Intent(audioService.getNextAction(), 
							null, 
							this, 
							audioService.getClass());
			        
			        // Fire intent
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
				// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, showing a toast
				// for the new state.
				ShuffleMode mode = getPlaylistMode();
				if (mode == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode mode = getRepeatMode();
				
				// Sequence of states is: No repeat --> single track repeat --> repeat all --> no repeat
				switch (mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						// A mode outside the three known values leaves the repeat mode unchanged.
						break;
				}
			}
		}
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(CONTEXT_HEADER_TRACK_ID, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && isPhone()) {
				menu.add(CONTEXT_RINGTONE_ID, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(CONTEXT_NOTIFICATION_ID, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(CONTEXT_ALARM_ID, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(CONTEXT_SHARE_ID, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public void onTrackClick(int index) {
		if (index >= 0) {
			// Something selected - select a different track and start playing
			playTrack(index);
	    	Audio301317.getEventName();
	    	Audio301317.this.getActivityTitleForAnalytics();
		}
	}

	/**
	 * Moves the local cursor to index, then, when the adapter has an item there and the service
	 * exists, hands the playlist to the service and starts that track with a play intent. Without
	 * a bound connection the same intent is used to bind; otherwise the seek bar is synced at
	 * once.
	 */
	private void playTrack(int index) {
		
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
		
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			
	        // Reset the track index before starting the selected track
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			
			// Start particular song
			Intent intent = new Intent(
					audioService.getPlayAction(), 
					null, 
					this, 
					audioService.getClass());
			intent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX", index);
			startService(intent);
			
			// Dropping the cached title view makes updateSeekBar fetch the now-playing text again.
			trackTitleView = null;
			
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}
	
	private void setTrackTitleText(String titleText) {
		// Stored first so the text survives recreation even if the view is not found.
		statusText = titleText;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}
	
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

    public class SetRingtoneReceiver extends BroadcastReceiver {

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
	
	/**
	 * Ignores all broadcasts unless the service plays this activity's playlist. State changes
	 * update seek bar, buttons and blinking and then repaint the list; position, now-playing text
	 * and error broadcasts update the time or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.STATE");
					intent.getIntExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
					// valueOf throws if the STATE extra is missing or not a PlaybackState name.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					
					switch (playbackState) {
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
							
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
							
						case Preparing:
							if (audioService != null) {
								setTrackTitleText(audioService.getNowPlayingText());
							}
							
							updatePlayPauseButtons(true);
							stopBlinking();
							
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							
							break;
							
						case Stopped:
							resetProgress();
							
							updatePlayPauseButtons(false);
							stopBlinking();
							
							// On stop the title is cleared unless it already shows
							// R.string.no_track.
							if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
								setTrackTitleText("");
							}
							
							break;
							
						default:
							break;
					}
					
					// Repaint
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app784255.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.NOW_PLAYING_TEXT");
	        		// An empty text shows R.string.no_track; a real text is blanked while the
	        		// service is stopped, unless the title already reads no_track.
	        		if (nowPlayingText == null || nowPlayingText.length() == 0) {
	        			nowPlayingText = getString(R.string.no_track);
	        		} else {
	        			// Check to see if we're playing --- if not, clear status text
	        			if (audioService != null && 
	        					audioService.getState() == AudioService.PlaybackState.Stopped && 
	        					statusText != null &&
	        					!statusText.equals(getString(R.string.no_track))) {
	        				nowPlayingText = "";
	        			}
	        		}
	        		setTrackTitleText(nowPlayingText);
	        	} else if ("com.mivorio.dev710560.app784255.broadcast.TRACK_CHANGED".equals(action)) {
		    	} else if ("com.mivorio.dev710560.app784255.broadcast.ERROR".equals(action)) {
					// Display error message in track title
	    			String message = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.ERROR_MESSAGE");
	    			if (message != null) {
	    				setTrackTitleText(message);
	    			}
				}
			}
		}
		
	}
	
	/**
	 * On LOADED or EXPANDED the manager's playlist replaces the local one, gets the stored modes,
	 * is synced with the service and shown. NOT_LOADED starts an expansion, and an expanding error
	 * hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app784255.Audio301317.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so the service is compared with the
				// previous playlist; a service without a playlist counts as a match.
				boolean matchesAudioService =
					audioService != null && 
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
				RepeatMode currentRepeatMode = getRepeatMode();
				ShuffleMode currentShuffleMode = getPlaylistMode();
				
				Playlist p = Audio301317_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncServicePlaylist(playlist);
				
					refreshPlaylistList();
					
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
		
					// A loaded playlist is written back at once, unlike an expanded one.
					savePlaylist();
					
					if (matchesAudioService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					updateSeekBar();
					
					// Blinking resumes when the service is paused on this playlist, since the
					// reload replaced the list underneath.
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.mivorio.dev710560.app784255.Audio301317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev710560.app784255.Audio301317.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean matchesAudioService = 
					audioService != null && 
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
				RepeatMode currentRepeatMode = getRepeatMode();
				ShuffleMode currentShuffleMode = getPlaylistMode();
				
				Playlist p = Audio301317_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncServicePlaylist(playlist);
							
					refreshPlaylistList();
					
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
		
					if (matchesAudioService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				// Get rid of indeterminate progress animation
				hideRefreshAction();
			} else if ("com.mivorio.dev710560.app784255.Audio301317.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do here
			} else if ("com.mivorio.dev710560.app784255.Audio301317.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Get rid of refresh icon
				String status = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a status that is not a PlaylistStatus name; only
					// ERROR_EXPANDING hides the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

	/**
	 * Before the menu exists the request is remembered in startProgressWhenReady, which
	 * onCreateOptionsMenu replays.
	 */
	private void showRefreshAction() {		
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Callers assign the new playlist to the field before calling, so equals compares against it.
	 * If the service holds a different playlist, nothing changes. Otherwise the service's current
	 * track is reselected in the new list: its own index if still on the same item, else the
	 * item's index, else its URI's. Example: service index -1 with the current item at 5 in the
	 * new list selects 5.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceCopy = audioService.getPlaylist();
			if (serviceCopy != null) {
				if (!serviceCopy.equals(playlist)) {
					if (!serviceCopy.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keep the service's current track selected in the new playlist
					int index = serviceCopy.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(serviceCopy.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOfItem(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state before being handed to
				// it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Seeds the manager with an unexpanded playlist carrying the id and stored modes, then asks it
	 * to expand from the resource arrays and save to the playlist file; the spinner stays until
	 * PLAYLIST_EXPANDED or an expanding error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301317.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio301317_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio301317/playlist_784255_710560_301317";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		
		Audio301317_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID", TRACK_FILES_ID);
		intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID", TRACK_TITLES_ID);
		intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio301317_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID", TRACK_TYPES_ID);
		intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", "Audio301317_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		showRefreshAction();
	}
	
}
