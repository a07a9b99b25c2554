package com.mivorio.dev710560.app784255;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;

/**
 * The app's player: plays the tracks of the Playlist a screen gives it with a MediaPlayer. Screens
 * bind it (ServiceBinder), send it the actions below with startService and follow it through its
 * broadcasts. Assets play from the playlist's folder, other tracks by their uri; when a track ends,
 * the playlist's shuffle and repeat rules pick the next.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String P = "com.mivorio.dev710560.app784255.";
	/** Starts the service without playing; with autoPlay set it plays from startIndex. */
	public static final String ACTION_START = P + "audio.action.START";
	/** Plays TRACK_INDEX (startIndex when missing or invalid); resumes it when paused on it. */
	public static final String ACTION_PLAY = P + "audio.action.PLAY";
	public static final String ACTION_PAUSE = P + "audio.action.PAUSE";
	public static final String ACTION_STOP = P + "audio.action.STOP";
	public static final String ACTION_NEXT = P + "audio.action.NEXT";
	public static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
	public static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
	public static final String BROADCAST_STATE_CHANGED = P + "broadcast.STATE_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = P + "broadcast.POSITION_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = P + "broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = P + "broadcast.ERROR";
	public static final String EXTRA_STATE = P + "extra.STATE";
	public static final String EXTRA_CURRENT_ITEM = P + "extra.CURRENT_ITEM";
	public static final String EXTRA_NOW_PLAYING_TEXT = P + "extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_SEEK_POSITION = P + "extra.SEEK_POSITION";
	public static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";

	/** The track a PLAY without a valid TRACK_INDEX, or a START with autoPlay, plays. */
	public int startIndex;
	private boolean autoPlay;
	private int playerType;
	private Playlist playlist;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private MediaPlayer player;
	private boolean prepared;
	private PlaybackState state = PlaybackState.Stopped;
	private String nowPlayingText = "";

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null) ? intent.getAction() : null;
		if (action != null) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			if (ACTION_START.equals(action)) {
				if (autoPlay) play(startIndex);
			} else if (ACTION_PLAY.equals(action)) {
				play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
			} else if (ACTION_PAUSE.equals(action)) {
				if (state == PlaybackState.Playing) {
					player.pause();
					setState(PlaybackState.Paused);
				}
			} else if (ACTION_STOP.equals(action)) {
				stop();
			} else if (ACTION_NEXT.equals(action)) {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					load();
				}
			} else if (ACTION_PREVIOUS.equals(action)) {
				if (playlist != null) {
					playlist.previous();
					load();
				}
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	private void play(int index) {
		if (playlist == null) return;
		if (!playlist.isValidIndex(index)) index = startIndex;
		if ((state == PlaybackState.Paused) && playlist.isCurrentIndex(index)) {
			player.start();
			setState(PlaybackState.Playing);
		} else {
			playlist.setCurrentIndex(index);
			load();
		}
	}

	/** Prepares the playlist's current track; it starts once prepared. No current track stops. */
	private void load() {
		release();
		AudioItem item = playlist.getCurrentItem();
		if (item == null) {
			setState(PlaybackState.Stopped);
			return;
		}
		nowPlayingText = (item.title != null) ? item.title : "";
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
		setState(PlaybackState.Preparing);
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				String path = ((folder == null) || folder.isEmpty()) ? item.uri : folder + "/" + item.uri;
				try (AssetFileDescriptor fd = getAssets().openFd(path)) {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
			} else {
				player.setDataSource(this, Uri.parse(item.uri));
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			fail();
		}
	}

	private void stop() {
		release();
		setState(PlaybackState.Stopped);
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	private void fail() {
		stop();
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
				getString(R.string.audio_error_playing, nowPlayingText)));
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) playlist.playerState = newState;
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem()).putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		playlist.next(Playlist.AdvanceReason.COMPLETED);
		load();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** The list that PLAY, NEXT, PREVIOUS and the end of a track act on; a playing track goes on. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public AudioItem getCurrentItem() {
		return (playlist != null) ? playlist.getCurrentItem() : null;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** Whether a track is prepared, so that its duration and position are known. */
	public boolean hasTrack() {
		return prepared;
	}

	/** Whether the current track comes from the network (a stream or a remote file). */
	public boolean isStreaming() {
		AudioItem item = getCurrentItem();
		return (item != null) && item.isRemote();
	}

	/** In milliseconds; -1 without a prepared track. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/** In milliseconds; -1 without a prepared track. */
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {
		if (prepared) player.seekTo(position);
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		if (playlist != null) playlist.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
