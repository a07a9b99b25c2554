/*
 * Runs the audio playlist screen: a track list, transport controls and per-track context menus
 * that drive a bound AudioService by sending it start intents. The playlist is either built
 * straight from resource arrays or, when it can be expanded, loaded, expanded and saved by
 * Audio301283_PlaylistManager, whose broadcasts feed PlaylistManagerReceiver. onStart binds the
 * service and registers the receivers, and onStop saves the playlist, unbinds and unregisters
 * them, so service calls are only reliable in between. Shuffle and repeat modes are kept in shared
 * preferences and pushed to both the local and the service playlist. Track info runs as a progress
 * dialog with a background task that ends in showTrackInfo.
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
 * The activity is the click listener for every transport button and is also passed to
 * PlaylistAdapter as both the track click listener and the track menu listener in
 * refreshPlaylistView, so list taps, long presses and control taps all come back to methods of
 * this class.
 */
public class Audio301283 extends MivorioActivity
implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	
	/**
	 * These three values serve as runtime permission request codes and are what
	 * permissionRequestCode holds. They equal the ringtone, notification and alarm group ids
	 * below, so a group id read from a menu item maps one-to-one to a request code in
	 * onContextItemSelected.
	 */
	private static final int SET_RINGTONE_CONTEXT_MENU_ID = 1;
	private static final int SET_NOTIFICATION_SOUND_CONTEXT_MENU_ID = 2;
	private static final int SET_ALARM_SOUND_CONTEXT_MENU_ID = 3;

	/**
	 * Context menu group ids. The item id of each entry carries the track index, so the group id
	 * alone says which action was chosen. onCreateTrackMenu adds only the track info, sound and
	 * share groups; onContextItemSelected also handles the play, pause, stop, rewind, download and
	 * cache groups.
	 */
	static final int TRACK_INFO_CONTEXT_MENU_GROUP_ID = 6;
	static final int PLAY_CONTEXT_MENU_GROUP_ID = 14;
	static final int RESUME_CONTEXT_MENU_GROUP_ID = 15;
	static final int PAUSE_CONTEXT_MENU_GROUP_ID = 16;
	static final int STOP_CONTEXT_MENU_GROUP_ID = 17;
	static final int REWIND_CONTEXT_MENU_GROUP_ID = 18;
	static final int SET_RINGTONE_CONTEXT_MENU_GROUP_ID = 1;
	static final int SET_NOTIFICATION_SOUND_CONTEXT_MENU_GROUP_ID = 2;
	static final int SET_ALARM_SOUND_CONTEXT_MENU_GROUP_ID = 3;
    static final int SHARE_TRACK_CONTEXT_MENU_GROUP_ID = 4;
    static final int DOWNLOAD_AND_PLAY_CONTEXT_MENU_GROUP_ID = 11;
    static final int DOWNLOAD_CONTEXT_MENU_GROUP_ID = 12;
    static final int CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP_ID = 13;
    static final int DELETE_CACHED_FILE_CONTEXT_MENU_GROUP_ID = 19;

    private static boolean sEnabled = true;
    /**
     * Lowercasing "Audio" and appending the suffix always yields "audio_event".
     */
    private static String getAnalyticsEvent() { return "Audio".toLowerCase() + "_event"; }
    @Override
    protected boolean isParentReachable() { return parentNavigator.isReachable(this, "material"); }
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    /**
     * One static checker is shared by every instance and is what isParentReachable asks, with the
     * key "material".
     */
    private static MivorioActivity.ParentChecker parentNavigator = new MivorioActivity.ParentChecker();
    /**
     * Used only as the argument to FallbackNames.getName, which supplies the share text when no
     * track text can be built.
     */
    int sourceId = -1;

    /**
     * The sound type (1 to 3) and track index waiting on a permission grant; -1 in both means
     * nothing is pending. They are saved and restored with the instance state, so a request can
     * finish after the activity is recreated, for example when the write settings screen returns.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
    private String statusText;
	private Playlist playlist;
	private Toast toast = null;
	private MenuItem refreshMenuItem;
    /**
     * Both colors start with the same value and are replaced by applyThemeColors, which runs in
     * onCreate and again whenever the toolbar swatch is ready.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int toolbarColor;

	/**
	 * serviceBound turns true in onServiceConnected and serviceStarting is set when bindService is
	 * called. onStart binds only when both are false, so a second bind is not issued while one is
	 * pending, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
    private boolean serviceStarting = false;
	private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * When true, the next refreshPlaylistView or service connection starts track 0 and then clears
	 * the flag; onCreate resets it to false.
	 */
	private boolean refreshPending;
    private CacheSyncTask cacheSyncTask;
	private CacheLoader pendingLoader;
	/**
	 * These flags gate both the creation of the sound entries in onCreateTrackMenu and their
	 * handling in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean retainingInstance;

    /**
     * Builds the share text for one item. The title comes first, followed by "(artist, album,
     * year)" from whichever are present. For example, title "Intro", album "Live" and year "2001"
     * give "Intro (Live, 2001)". Without a title only the uri is used and nothing is added. A null
     * item yields empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            // A title counts only when it is non-null and non-empty; an empty string takes the
            // same path as a missing one.
            boolean haveTitle = item.title != null && item.title.length() > 0;
            boolean haveMetadata = false;

            if (haveTitle) {
                nowPlayingText = item.title;
                haveMetadata = true;
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
            if (haveMetadata) {
                boolean haveArtist = item.artist != null && item.artist.length() > 0;
                boolean haveAlbum = item.album != null && item.album.length() > 0;
                boolean haveYear = item.year != null && item.year.length() > 0;

                // The bracket is written only when at least one of artist, album or year is
                // present, and the parts are joined by ", " in that order. Artist "A" and year
                // "1999" without an album give "Title (A, 1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlayingText += " (";
                    if (haveArtist) {
                        nowPlayingText += item.artist;
                        if (haveAlbum) {
                            nowPlayingText += ", " + item.album;
                        }
                        if (haveYear) {
                            nowPlayingText += ", " + item.year;
                        }
                    } else if (haveAlbum) {
                        nowPlayingText += item.album;
                        if (haveYear) {
                            nowPlayingText += ", " + item.year;
                        }
                    } else if (haveYear) {
                        nowPlayingText += item.year;
                    }
                    nowPlayingText += ")";
                }
                // For remote items the uri follows the title and bracket after one space, so the
                // shared text points at the stream itself.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            }
        }
        // An empty result stays empty instead of being wrapped in the listening_to format, which
        // lets callers detect it and substitute the fallback name.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Fills the trackInfo fields that onPrepareDialog reads for dialog 2. The metadata is checked
     * against TrackMetadata.empty() by reference, so only that exact object, or null, counts as
     * having no metadata.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title from the metadata goes below the item title after one blank
            // line, that is, two line separators.
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The station block has five lines: online or offline (any nonzero online value reads
            // as online), current and unique listeners, peak listeners, maximum listeners and
            // bitrate, each number boxed for its format string.
            trackInfoShoutcast = new StringBuilder()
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
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared here, so onPrepareDialog hides those three
        // rows for any item shown through this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishes a track info request. The task and item fields are cleared right away, so a later
     * cancel of the progress dialog has nothing to cancel and a saved state no longer asks to
     * restart the request.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            // The dialog work is posted to uiHandler, which was created while the activity was
            // constructed, so removeDialog and showDialog run on that thread even when this method
            // is called from elsewhere.
            uiHandler.post(new Runnable() {
                public void run() {
                    // Dialog 3 is removed rather than dismissed, so the next request builds a
                    // fresh progress dialog. The scroll offset is reset to 0, so new info opens at
                    // the top.
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

	@Override
	public void onTrackClick(int index) {
		// A negative index means no track was hit and is ignored.
		if (index >= 0) {
			playTrackAt(index);
			Audio301283.getAnalyticsEvent();
			Audio301283.this.getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateTrackMenu(ContextMenu cm, int index) {
		// Each entry's item id is the track index, which onContextItemSelected reads back to find
		// the track. An index outside the playlist produces no entries at all.
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
		    		
				if (item != null) {
					cm.setHeaderTitle(item.title);
                    cm.add(TRACK_INFO_CONTEXT_MENU_GROUP_ID, index,
                            Menu.NONE, R.string.audio_context_menu_track_info);
					}
					else {
						// A null item still gets the sound and share entries under a generic
						// header; only the track info entry needs the item.
						cm.setHeaderTitle(R.string.audio_context_menu_title);
					}
					// The ringtone entry also needs a phone radio, as judged by hasTelephony;
					// notification and alarm sounds do not.
					if (ringtoneAllowed && hasTelephony()) {
						cm.add(SET_RINGTONE_CONTEXT_MENU_GROUP_ID, index,
								Menu.NONE,
								R.string.audio_context_menu_ringtone);
					}
					if (notificationAllowed) {
						cm.add(SET_NOTIFICATION_SOUND_CONTEXT_MENU_GROUP_ID, index,
								Menu.NONE,
								R.string.audio_context_menu_notification_sound);
					}
					if (alarmAllowed) {
						cm.add(SET_ALARM_SOUND_CONTEXT_MENU_GROUP_ID, index,
								Menu.NONE,
								R.string.audio_context_menu_alarm_sound);
					}
                    if (shareAllowed) {
                        cm.add(SHARE_TRACK_CONTEXT_MENU_GROUP_ID, index,
                                Menu.NONE,
                                R.string.audio_context_menu_share);
                    }
			}
		}
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio301283_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the system write settings screen opened by
        // requestWriteSettingsPermission. If the permission now holds and a request is pending,
        // the flow continues with the storage permission check; otherwise the pending request is
        // dropped. The superclass sees every result either way.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                    checkStoragePermissionAndSet(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) return;
		final int id = v.getId();

        // Play hands the whole local playlist to the service and asks it to start at the
        // playlist's current index, or at 0 without a playlist. Nothing happens before the service
        // has connected.
        if (R.id.play == id) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
                startService(intent);
                Audio301283.getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (R.id.pause == id) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (R.id.stop == id) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (R.id.prev == id) {
            // When the service is playing this playlist, the service moves to the previous track.
            // Otherwise only the local cursor moves and the list is redrawn, so the choice takes
            // effect on the next play.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (R.id.next == id) {
            if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (R.id.indicator_shuffle == id) {
            // Shuffle toggles between its two modes, using the mode stored in preferences rather
            // than the playlist's own field.
            if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (R.id.indicator_repeat == id) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; each step
            // shows its own toast.
            Playlist.RepeatMode currentMode = loadRepeatMode();

            switch (currentMode) {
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

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean itemHandled;

		int groupId = menuItem.getGroupId();
		// The item id carries the track index, as added in onCreateTrackMenu. An id of -1
		// is not tied to a track and goes to the superclass.
		int itemIndex = menuItem.getItemId();

		if (itemIndex != -1) {
			switch (groupId) {
			// Setting a sound is a chain: on Android M and later the system write settings
			// permission comes first (requestWriteSettingsPermission, then onActivityResult), then
			// the storage permission in checkStoragePermissionAndSet, and only then
			// setRingtoneFromItem.
			case SET_RINGTONE_CONTEXT_MENU_GROUP_ID:
				if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(SET_RINGTONE_CONTEXT_MENU_ID, itemIndex);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE_CONTEXT_MENU_ID, itemIndex);
                    }
				}
				break;
			case SET_NOTIFICATION_SOUND_CONTEXT_MENU_GROUP_ID:
				if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(SET_NOTIFICATION_SOUND_CONTEXT_MENU_ID, itemIndex);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_CONTEXT_MENU_ID, itemIndex);
                    }
				}
				break;
			case SET_ALARM_SOUND_CONTEXT_MENU_GROUP_ID:
				if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(SET_ALARM_SOUND_CONTEXT_MENU_ID, itemIndex);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_SOUND_CONTEXT_MENU_ID, itemIndex);
                    }
				}
				break;
            // The share text comes from the chosen track. When buildNowPlayingText returns empty,
            // for example when the item has neither title nor uri, the fallback name for sourceId
            // is used instead.
            case SHARE_TRACK_CONTEXT_MENU_GROUP_ID:
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            String nowPlayingText = buildNowPlayingText(item);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, FallbackNames.getName(this, sourceId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Only the item is recorded here; showing dialog 3 triggers onPrepareDialog, which
            // starts the background task that fetches the info.
            case TRACK_INFO_CONTEXT_MENU_GROUP_ID:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        item.type.isLiveStream();
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Live streams are never downloaded. A connected cache service is called directly;
            // otherwise the request goes to AudioCacheService as a DOWNLOAD intent whose extras
            // carry the uri and the autoplay flag.
            case DOWNLOAD_AND_PLAY_CONTEXT_MENU_GROUP_ID:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null && item.isDownloadable()) {
                        if (!item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            case DOWNLOAD_CONTEXT_MENU_GROUP_ID:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null && item.isDownloadable()) {
                        if (!item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false, false);
                                // This break leaves the switch, so the intent fallback is skipped
                                // and the item still counts as handled.
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP_ID:
                // Cancelling has no intent fallback and needs a connected cache service.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Play and resume both go through playTrackAt, which starts the chosen track from the
            // service.
            case PLAY_CONTEXT_MENU_GROUP_ID:
                playTrackAt(itemIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case RESUME_CONTEXT_MENU_GROUP_ID:
                playTrackAt(itemIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case PAUSE_CONTEXT_MENU_GROUP_ID:
                // Pause, and stop below, act only when the service is playing this playlist and
                // the chosen track is its current one; any other track is left alone.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case STOP_CONTEXT_MENU_GROUP_ID:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case REWIND_CONTEXT_MENU_GROUP_ID:
                // Rewind seeks to 0 when the chosen track is the one playing, and in both cases
                // resets the item's rank in the cache to 0 when the cache service is connected.
                // The list is redrawn only if one of these happened.
                if (audioService != null && playlist != null) {
                    boolean didSomething = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemRank(playlist.getUri(itemIndex), 0);
                        }
                        didSomething = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemRank(playlist.getUri(itemIndex), 0);
                            didSomething = true;
                        }
                    }
                    if (didSomething) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Like download, delete falls back to a DELETE intent for AudioCacheService when no
            // cache service is connected.
            case DELETE_CACHED_FILE_CONTEXT_MENU_GROUP_ID:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev710560.app784255.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups return the superclass answer directly and skip the itemHandled
                // assignment below.
                return super.onContextItemSelected(menuItem);
            }
			itemHandled = true;
		} else {
			itemHandled = super.onContextItemSelected(menuItem);
		}

		return itemHandled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        ViewStub stub;

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio301283_activity_title);
        // The controls layout is inflated into the stub before any button lookup, because views
        // inside the inflated layout can be found with findViewById only after inflation.
        stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View menuControls = stub.inflate();

            if (menuControls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // The recycler view is used without a null check here and in playTrackAt, so the layout
        // must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean startTaskWhenReady = false;

		// Restores what onSaveInstanceState wrote. startTaskWhenReady becomes true when a track
		// info fetch was under way or the info dialog was open.
		if (savedInstanceState != null) {
            Bundle state = savedInstanceState;

            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");
            trackInfoItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            startTaskWhenReady = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            permissionRequestCode = state.getInt("PermissionRequestCode", -1);
            permissionItemIndex = state.getInt("PermissionItemIndex", -1);

            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // When the manager is not already loading, an expandable playlist is requested from it and
        // a fixed one is built at once from the resource arrays. The maximum age of 86400000 ms is
        // 24 hours; 0 is used while track info is pending.
        if (!Audio301283_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio301283_track_types, R.array.Audio301283_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = 86400000L;
                if (showingTrackInfo || startTaskWhenReady) maxAge = 0L;
                loadPlaylistWithMaxAge(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio301283/playlist_784255_710560_301283";
                Playlist.PlaylistExpander trackBuilder = builder.expand(this, R.array.Audio301283_track_files,
                        R.array.Audio301283_track_titles, R.array.Audio301283_track_descriptions,
                        R.array.Audio301283_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = loadShuffleMode();
                trackBuilder.repeatMode = loadRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running, so no new one is started; its result arrives through
            // PlaylistManagerReceiver once onStart has registered it. On a fresh start the refresh
            // flags are set from the resource arrays, and a running expansion restarts the
            // spinner.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio301283_track_types, R.array.Audio301283_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio301283_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Style.DEFAULT);

        Display currentDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (currentDisplay != null) {
            screenRotation = currentDisplay.getRotation();
        }

        // -1 tells applyThemeColors to take the colors from the toolbar theme instead of from a
        // palette.
        applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
            // Dialog 2 shows track info. Both OK and cancel clear showingTrackInfo, so the dialog
            // is not reopened after the activity is recreated.
            case 2:
                LayoutInflater inflater2 = LayoutInflater.from(this);
                trackInfoView = inflater2.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            // Dialog 3 is the wait dialog shown while track info is fetched. Cancelling it stops
            // the running task and removes the dialog, so it is rebuilt for the next request.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
		}
        return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is forced into the toolbar and given its icon; with showShareAction
        // false it is removed from the menu.
        if (showShareAction) {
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
        // The refresh item is kept only for expandable playlists. If startRefreshAnimation ran
        // before the menu existed, progressPending asks for the spinner now that the item is here.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stops the blinking time text and a running track info task, so neither touches this
		// activity after it is destroyed.
		if (blinkHelper != null) {
			blinkHelper.stop();
		}

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean actionTaken = false;

		switch (menuItem.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(Audio301283.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			actionTaken = true;
			break;
		case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
			actionTaken = true;
			break;
        case R.id.share:
            // The service's now playing text is preferred as long as it is not the no_track
            // placeholder, with the remote uri appended. Without a track in the service, the text
            // is built from the local current item.
            String nowPlayingText = "";

            if (audioService != null && audioService.hasTrack()) {
                String baseNowPlaying = audioService.getNowPlayingText();
                if (baseNowPlaying != null && baseNowPlaying.length() > 0 &&
                        !baseNowPlaying.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, baseNowPlaying);
                }
                AudioItem item = audioService.getCurrentItem();
                if (item != null && item.isRemote()) {
                    if (nowPlayingText.length() > 0) nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(item);
                }
            }

            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, FallbackNames.getName(this, sourceId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);
            actionTaken = true;
            break;
		// The scroll position is saved before expanding, so refreshPlaylistView can scroll back to
		// it when the expanded playlist arrives.
		case R.id.refresh:
			savePlaybackPosition();
			expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			actionTaken = true;
			break;
		// These two shuffle entries leave actionTaken false, so the superclass handler also runs;
		// the repeat entries count as handled only when a playlist exists.
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				actionTaken = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				actionTaken = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				actionTaken = true;
			}
			break;
		}

		return actionTaken || super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stores the list scroll position, player state and current track each time the screen
		// goes to the background.
		savePlaybackPosition();

        retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        TextView titleText;
        TextView artistText;
        View artistHeading;
        View artistLine;
        TextView albumText;
        View albumHeading;
        View albumLine;
        TextView yearText;
        View yearHeading;
        View yearLine;
        TextView shoutcastText;
        View shoutcastHeading;
        View shoutcastLine;
        TextView descriptionText;
        View descriptionHeading;
        View descriptionLine;

		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
            // The dialog is filled only while showingTrackInfo is true. Each of the artist, album,
            // year, station and description rows has a heading, a divider line and a text view
            // that are shown together for a non-empty value and hidden with GONE otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling right away would act on the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
			break;
		case 3:
            // Live streams go to a MetadataTask unless their uri equals lastBadHtml, in which case
            // empty metadata is shown at once. Other items use AssetInfoTask for assets and
            // FileInfoTask for everything else.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        trackInfoItem = item;

                        TrackInfoTask.Listener shoutcastTaskListener = new Audio301283_MetadataListener(this, item);

                        MetadataTask shoutcastTask = new MetadataTask(shoutcastTaskListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;

                    TrackInfoListener metadataTaskListener = new Audio301283_TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(metadataTaskListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetPath = item.uri;
                            // A non-empty playlist folder is put in front of the asset path:
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio301283_ShowTrackRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(metadataTaskListener);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{item.uri});
                    }
                }
			} else {
                if (uiHandler != null) {
                    uiHandler.post(new Audio301283_ToastRunnable(this));
                }
            }
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the shuffle and repeat entries that match the modes stored in preferences. A
		// repeat mode not covered by the switch checks the off entry.
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		
		if (modeItem != null) {
			SubMenu modeMenu = modeItem.getSubMenu();
			
			if (modeMenu != null) {
				Playlist.ShuffleMode mode = loadShuffleMode();
				int itemID = mode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = modeMenu.findItem(itemID);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			
			if (repeatMenu != null) {
				Playlist.RepeatMode mode = loadRepeatMode();
				int itemID = 0;
				
				switch (mode) {
				case OFF:
					itemID = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemID = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemID = R.id.repeat_mode_all;
					break;
                default:
                    itemID = R.id.repeat_mode_off;
                    break;
				}
				MenuItem item = repeatMenu.findItem(itemID);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Each request code matches one sound type, and the track index is taken from
        // permissionItemIndex, which was stored before the request. A denied or cancelled request,
        // with empty or non-granted results, does nothing.
        switch (requestCode) {
            case SET_RINGTONE_CONTEXT_MENU_ID: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case SET_NOTIFICATION_SOUND_CONTEXT_MENU_ID: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case SET_ALARM_SOUND_CONTEXT_MENU_ID: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not and for any request
        // code.
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

	@Override
	protected void onRestart() {
		super.onRestart();

        // An expandable playlist is brought back in line with the manager: a state of EXPANDED
        // starts a new expansion and SAVED reloads the saved file if it is less than 24 hours old.
        if (this.playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio301283_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
        super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        // The track being fetched is saved only when present, so onCreate reads null and does not
        // restart a fetch when none was running.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open; otherwise the key
        // is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PermissionRequestCode", permissionRequestCode);
        outState.putInt("PermissionItemIndex", permissionItemIndex);
	}

	@Override
	protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The START action binds the service and BIND_AUTO_CREATE creates it when needed.
        // serviceConnection then sets audioService, which most controls require before they do
        // anything.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent startIntent = new Intent("com.mivorio.dev710560.app784255.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        // A null receiver field means that receiver is not registered; onStop unregisters each one
        // and sets it back to null, so every start registers it exactly once.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app784255.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app784255.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app784255.Audio301283.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app784255.Audio301283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app784255.Audio301283.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev710560.app784255.Audio301283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev710560.app784255.Audio301283.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Syncs the seek bar and buttons now; with the service not yet connected this only
        // disables the bar, and onServiceConnected calls it again.
        updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving it.
		if (this.playlistExpandable && !Audio301283_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding runs even while the bind is still pending, and both flags are reset so the
		// next onStart binds again.
		if (serviceBound || serviceStarting) {
			unbindService(serviceConnection);
			serviceBound = false;
            serviceStarting = false;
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
        // The title and seek bar views are dropped so the next lookups find them again. A null
        // seek bar also ends the progress updater at its next run.
        titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background color was found; the text color is still applied to the controls.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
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
     * The mode goes to the service and the local playlist, and is stored under REPEAT_MODE as the
     * enum name that loadRepeatMode reads back with valueOf. commit writes synchronously. Menu
     * callers pass a null message, so no toast is shown for them.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
        updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", 0);
		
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
	 * Choosing SHUFFLE reshuffles the local playlist right away. The service's playlist gets the
	 * same mode and is reshuffled too unless hasSameOrder reports it matches the local one. The
	 * mode is stored under PLAYLIST_MODE for loadShuffleMode.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        Playlist m = null;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
            m = audioService.getPlaylist();
			if (m != null) {
				m.shuffleMode = mode;
				if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    boolean sameBase = false;
					if (playlist != null) {
                        sameBase = m.hasSameOrder(playlist);
					}
					if (!sameBase) {
						m.shuffle();
					}
				}
			}
		}
        updateShuffleIndicator(mode);
		
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", 0);
		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

    /**
     * SHUFFLE keeps the current drawable and tints it with the active color; every other mode
     * restores the plain shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both with the
     * active tint; OFF and anything else get the plain icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

	/**
	 * One Toast object is created and reused, so quick taps replace the visible text instead of
	 * queueing separate toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio301283.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

    /**
     * The same listener serves both buttons and tells them apart by the button code it receives;
     * cancelListener covers dismissal by back press or an outside touch.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener).create().show();
    }

	/**
	 * Created when the activity is constructed, so it posts to the thread that built the activity.
	 */
	private Handler uiHandler = new Handler();
    private int screenRotation = -1;
	/**
	 * The uri that showTrackInfo and onPrepareDialog compare against. volatile makes a write from
	 * another thread visible to the UI thread without locking.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
    private boolean isPlayingCurrentPlaylist() {
        // True only when the service has connected, a local playlist exists and the service holds
        // the same playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Brings the service's playlist in line with a freshly loaded one.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens before the service connects. If the service holds a different playlist
        // from the loaded one, the service keeps it and the loaded list is not handed over.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item is still the one the service
                    // reports as current. Otherwise the current item is looked up in the loaded
                    // list, first as an item and then by uri, giving -1 when it is missing.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one past the end of the loaded list, leaves the loaded
                    // list's own current index unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the service's playback state before it replaces the
                // service's playlist.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }
	
    private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
        // The item is read through the adapter rather than the playlist, so nothing plays until
        // refreshPlaylistView has set the adapter.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app784255.extra.TRACK_INDEX",
                        trackIndex);
				startService(intent);
				// Clearing titleView makes the next updateSeekBar take the title from the service
				// again.
				titleView = null;
				// If the service is not bound yet, the play intent is also used to bind, so
				// serviceConnection can refresh the controls once it connects.
				if (!serviceBound) {
                    serviceStarting = true;
					bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				}
                else {
                    updateSeekBar();
                }
			}
		}
	}

    /**
     * Moves the seek bar once per second while the service is playing. It stops reposting as soon
     * as playback ends or onStop has set seekBar to null.
     */
    private final Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service has no position; the time text then reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private boolean progressPending;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The service object is taken from the binder's serviceRef; every control that checks
			// audioService for null waits for this moment.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
			// A non-empty service playlist that is the same playlist replaces the local one, so
			// list and service share one object. An empty or missing service playlist is given the
			// local one. A different, non-empty one is left as it is.
			if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // Adopt the service's playlist when it is the same one
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
					// We have no service playlist, so load one with the
					// current playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
					// A pending refresh starts track 0 once the service is available.
					if (refreshPending) {
                        playTrackAt(0);
                        refreshPending = false;
                    }
            }
            updateModeIndicators();
		}

		// Only the bound flag is cleared; audioService keeps pointing at the old object.
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Loads the cache index file as soon as the cache service connects.
            cacheService.loadCache("Audio301283_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

	/**
	 * Each run flips the current time text between visible and invisible, giving the blinking
	 * shown while playback is paused.
	 */
	private Blinker blinkHelper = new Blinker(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible ? true : false;
			}
		}
	});
    private boolean blinkVisible = false;

    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Stopping always leaves the time text visible, whatever phase the blink was in; without the
     * text view the blinker is not stopped.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The text is also kept in statusText, so it is saved with the instance state and restored in
     * onCreate.
     */
    private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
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

	/**
	 * The seek bar is looked up again each time because onStop drops it. It is enabled only while
	 * the service plays this playlist; its maximum is the service's duration, in the same units as
	 * getPosition.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only while titleView is null, that is,
					// after onStop or playTrackAt cleared it.
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
					// Starts the once-per-second updater when the service is already playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// A drag by the user seeks only when the service is playing this playlist,
						// but the time text follows the thumb either way.
						if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
							setCurrentTimeText(TimeFormatter.format(progress));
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
	
	private void updatePlayPauseButtons(boolean isPlaying) {
        // Playback counts only when the service is playing this playlist, so exactly one of the
        // play and pause buttons is visible.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		switch(type) {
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

	private void setRingtoneFromItem(int itemIndex, int type) {
		String externalStorageState = Environment.getExternalStorageState();

        // Needs mounted external storage and a valid track index. Live streams are refused, and a
        // ringtone also needs a phone radio; otherwise the item, the playlist folder and the type
        // go to SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

				if (item != null) {
                    // A live stream can not be used as a ringtone.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app784255.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	private void checkStoragePermissionAndSet(int type, int itemIndex) {
        // The pending request is stored before any dialog or system request, so
        // onRequestPermissionsResult can find the track when the answer arrives.
        permissionRequestCode = type;
        permissionItemIndex = itemIndex;
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    permissionRequestCode = -1;
                                    permissionItemIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request uses the stored code, that is, the sound type,
                                    // so onRequestPermissionsResult can tell which sound was asked
                                    // for.
                                    ActivityCompat.requestPermissions(Audio301283.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    break;
                                default:
                                    permissionRequestCode = -1;
                                    permissionItemIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionItemIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With the permission already granted the sound is set at once and the pending request
            // is cleared.
            switch (type) {
			case SET_RINGTONE_CONTEXT_MENU_ID:
				setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
			case SET_NOTIFICATION_SOUND_CONTEXT_MENU_ID:
				setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
			case SET_ALARM_SOUND_CONTEXT_MENU_ID:
				setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
			}
            permissionRequestCode = -1;
            permissionItemIndex = -1;
		}
	}

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Before Android M (API 23) apps did not need to ask for this, so the check always passes
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void requestWriteSettingsPermission(int type, int itemIndex) {
        permissionRequestCode = type;
        permissionItemIndex = itemIndex;
        // OK opens the system screen that grants this package write settings access, with request
        // code 50; onActivityResult continues the flow from there.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app784255"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });

    }

    /**
     * Asks the manager to load the saved playlist file, accepting it only if it is no older than
     * maxAge milliseconds. PlaylistManagerReceiver handles the answer, and a NOT_LOADED reply
     * leads to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301283.PlaylistManager.action.LOAD", null,
                this, Audio301283_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME",
                "Audio301283_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301283.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio301283_PlaylistManager.class);

        // An empty playlist with the fixed id, the stored modes and this class as owner is placed
        // in the manager's static slot before expansion. The resource arrays travel as extras, and
        // saving after expansion is requested.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio301283/playlist_784255_710560_301283";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio301283_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio301283_track_files);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio301283_track_titles);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio301283_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio301283_track_types);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME",
                "Audio301283_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app784255.Audio301283.PlaylistManager.action.SAVE", null,
				this, Audio301283_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME",
                "Audio301283_playlist.json");

        // The playlist reaches the manager through the static setLoadedPlaylist, not through the
        // intent.
        Audio301283_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void startRefreshAnimation() {
        // Before the options menu exists, progressPending records the request so
        // onCreateOptionsMenu can start the spinner later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports its
		// absence.
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", 0);
		
		if (preferences != null) {
			// A missing key reads as OFF. valueOf throws IllegalArgumentException for a stored
			// name that is not a RepeatMode constant. The fallbacks below apply only when no
			// preferences object is returned.
			String repeatString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

			repeatMode = Playlist.RepeatMode.valueOf(repeatString);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
		}
		
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app784255.AudioActivity", 0);
		
		if (preferences != null) {
			// Works like loadRepeatMode: a missing key reads as SEQUENTIAL, and an unknown name
			// makes valueOf throw.
			String modeString = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

			mode = Playlist.ShuffleMode.valueOf(modeString);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
		}
		
		return mode;
	}
	
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			// The first call creates the adapter with this activity as context and both listeners;
			// later calls only swap in the new playlist. The list then scrolls back to the
			// position saved by savePlaybackPosition.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio301283));
			}
			else {
				PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                int lastIndex = sharedPreferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(lastIndex);
                }
            }
			if (refreshPending && playlist != null &&
	                audioService != null) {
	            boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// && binds tighter than ||, so track 0 starts when the service is stopped, or when
				// it is paused on a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !playingCurrentPlaylist) {
	                playTrackAt(0);
	            }
	            refreshPending = false;
			}
		}
	}
	
	private void savePlaybackPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible and is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The player state and current track are saved only while a playlist exists;
                    // the list position is saved even without one.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isDifferentFromLastHtml(String htmlData) {
        // A null uri never counts as different, so it never starts a metadata fetch.
        return htmlData != null && !htmlData.equals(lastBadHtml);
    }

    private boolean isCachedFileAvailable(String uri) {
        // True only when the cache service is connected and the file at the cache path for this
        // uri exists.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getItemPath(uri)).exists();
    }

    private void applyThemeColors(int colorFromPalette) {
        ImageView imageView;
        TextView textView;
        int theme;

        // -1 takes the active color from the toolbar theme's text color, and any other value is
        // used directly. The inactive color is derived from the theme's secondary text color and
        // falls back to the active one when no theme is found.
        if (colorFromPalette == -1) {
            theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, theme));
            }
        } else {
            activeColor = colorFromPalette;
        }
        inactiveColor = activeColor;
        theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColor(this, theme), activeColor);
        }
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateModeIndicators later tints them
        // by their actual modes.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

	/**
	 * Brings cache metadata in line with the files on disk and with the service's playback, and
	 * returns whether any entry changed. It reads the activity's fields from a background thread
	 * and stops early once cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio301283 activity;

		@Override
		protected final Object doInBackground(Object[] arguments) {
            boolean itemsChanged;

			if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean prefetchingEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used for matching,
                    // so no row is treated as the playing one.
                    AudioItem playingItem = playingCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    itemsChanged = false;

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String trackUri = item.uri;

                            boolean isPlayingItem = item.matches(playingItem);

                            if (activity.cacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(trackUri);

                                // A complete entry is marked incomplete when caching is off or its
                                // file is gone.
                                if (cacheItem.complete && !(cachingEnabled && activity.isCachedFileAvailable(trackUri))) {
                                    // The cached file has been deleted. Delete its metadata.
                                    activity.cacheService.setItemComplete(trackUri, false);
                                    itemsChanged = true;
                                }

                                CacheItem.CacheState cacheItemState = cacheItem.state;

                                // With prefetching on, queued entries of downloadable, non-stream
                                // tracks start downloading. Entries still marked as playing or
                                // streaming that are no longer current are set back to STOPPED.
                                if (prefetchingEnabled && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    // Activate queued entries if prefetching is enabled.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING ||
                                        cacheItemState == CacheItem.CacheState.STREAMING) &&
                                        (!playingCurrentPlaylist || !isPlayingItem)) {
                                    // Item is no longer playing, so reset its state.
                                    activity.cacheService.setItemStatus(trackUri,
                                            CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }
                            // The playing track's entry becomes STREAMING or PLAYING according to
                            // the service, or PAUSED while paused; a stopped service leaves it
                            // unchanged.
                            if (playingCurrentPlaylist && isPlayingItem) {
                                // The item is the one playing in the service, so set its state.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(trackUri,
                                                CacheItem.CacheState.STREAMING);
                                        itemsChanged = true;
                                    } else {
                                        activity.cacheService.setItemStatus(trackUri,
                                                CacheItem.CacheState.PLAYING);
                                        itemsChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(trackUri,
                                            CacheItem.CacheState.PAUSED);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the missing-file check runs.
                    int size = activity.playlist.size();
                    itemsChanged = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            if (activity.cacheService.hasItem(trackUri)
                                    && activity.cacheService.getItem(trackUri).complete
                                    && !(cachingEnabled && activity.isCachedFileAvailable(trackUri))) {
                                // The cached file has been deleted. Delete its metadata.
                                activity.cacheService.setItemComplete(trackUri, false);
                                itemsChanged = true;
                            }
                        }
                    }
                }
            } else {
                itemsChanged = false;
            }
			return new Boolean(itemsChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
            Boolean itemsChanged = (Boolean)result;

			// The list is redrawn only when the pass changed something and was not cancelled.
			if (!isCancelled() && itemsChanged && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
		}
	}

    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this playlist, which also
            // covers the time before the service connects.
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev710560.app784255.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app784255.extra.PLAYER_TYPE", 0);
                    // The state extra is the enum name; an unknown name makes valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the service's title, shows the pause button and resets
                        // the progress to 0:00 before playback starts.
                        case Preparing:
                            if (Audio301283.this.audioService != null) {
                                Audio301283.this.setTrackTitle(Audio301283.this.audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (Audio301283.this.seekBar != null) {
                                Audio301283.this.seekBar.setProgress(0);
                            }
                            Audio301283.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // On stop the title is cleared unless it already shows the no_track
                            // placeholder.
                            if (Audio301283.this.statusText != null && !Audio301283.this.statusText.equals(getString(R.string.no_track))) {
                                Audio301283.this.setTrackTitle("");
                            }
                            break;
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
                    // Every state change redraws the list so each row can show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev710560.app784255.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio301283.this.seekBar != null) {
                        int progress = intent.getIntExtra("com.mivorio.dev710560.app784255.extra.SEEK_POSITION", 0);
                        Audio301283.this.seekBar.setProgress(progress);
                        Audio301283.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                } else if ("com.mivorio.dev710560.app784255.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackName = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track placeholder. While the service is stopped any
                    // other text blanks the title, unless it already shows the placeholder.
                    if (trackName == null || trackName.length() == 0) {
                        trackName = getString(R.string.no_track);
                    } else if (Audio301283.this.audioService != null &&
                            Audio301283.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                            Audio301283.this.statusText != null &&
                            !Audio301283.this.statusText.equals(getString(R.string.no_track))){
                        trackName = "";
                    }
                    Audio301283.this.setTrackTitle(trackName);
                } else if (!"com.mivorio.dev710560.app784255.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev710560.app784255.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Audio301283.this.setTrackTitle(message);
                    }
                }
            }
		}
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app784255.Audio301283.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so it compares the service's
                // playlist with the old local one; a service without a playlist counts as
                // matching.
                final boolean sameAsService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio301283.this.playlist));
                Playlist.RepeatMode repeatMode = Audio301283.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio301283.this.loadShuffleMode();
                Playlist loadedPlaylist = Audio301283_PlaylistManager.getLoadedPlaylist();
				
                // The loaded list replaces the local one and takes the stored modes. It is synced
                // into the service, shown and saved, and is also handed to the service when the
                // service was following the old list.
                if (loadedPlaylist != null) {
                    Audio301283.this.playlist = loadedPlaylist;
                    Audio301283.this.playlist.repeatMode = repeatMode;
                    Audio301283.this.playlist.shuffleMode = shuffleMode;
                    Audio301283.this.syncServicePlaylist(Audio301283.this.playlist);
                    Audio301283.this.refreshPlaylistView();
                    Audio301283.this.updateModeIndicators();
                    Audio301283.this.savePlaylist();
                    if (sameAsService) {
                        audioService.setPlaylist(Audio301283.this.playlist);
                        audioService.startIndex = 0;
                    }
                    Audio301283.this.updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio301283.this.startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev710560.app784255.Audio301283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is built again from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app784255.Audio301283.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean sameAsService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio301283.this.playlist));
				Playlist.RepeatMode repeatMode = Audio301283.this.loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio301283.this.loadShuffleMode();
                Playlist loadedPlaylist = Audio301283_PlaylistManager.getLoadedPlaylist();

                // Same as a load except that nothing is saved here, since the expand request
                // already asked the manager to save. The spinner stops even when no playlist came
                // back.
                if (loadedPlaylist != null) {
                    Audio301283.this.playlist = loadedPlaylist;
                    Audio301283.this.playlist.repeatMode = repeatMode;
                    Audio301283.this.playlist.shuffleMode = shuffleMode;
                    Audio301283.this.syncServicePlaylist(Audio301283.this.playlist);
                    Audio301283.this.refreshPlaylistView();
                    Audio301283.this.updateModeIndicators();
                    if (sameAsService) {
                        audioService.setPlaylist(Audio301283.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev710560.app784255.Audio301283.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app784255.Audio301283.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

}
