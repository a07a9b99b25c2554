package com.mivorio.dev710560.app784255;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles LOAD, EXPAND and SAVE one intent at a time on its worker thread. Each
 * step's status is also written to shared preferences so other components can read it through
 * getStatus.
 */
public class Audio301216_PlaylistManager extends IntentService {
	// Keeps track of the state of the playlist.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Keeps track of the current playlist (in memory).
	private static Playlist currentPlaylist = null;

	// To manage playlist's lifecycle.
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set in onStartCommand on the main thread and read on the worker thread, hence volatile.
	 * Nothing here resets it, so once set it affects every later intent this instance handles.
	 */
	private volatile boolean cancelled = false;

	public Audio301216_PlaylistManager() {
		super("Audio301216_PlaylistManager");
	}

	/**
	 * Returns reference to current playlist (so it remains accessible after loading/saving/expanding).
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads playlist using specified filename.
	 * 
	 * @param filename
	 * @param maxAge maximum age in milliseconds (0 or less means any age)
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist newPlaylist = null;

		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before loading, so the time spent loading does not count toward the
				// playlist's age.
				long timestamp = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled or failed load sets no status here, leaving LOADING in place, and
				// returns null.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// check age of playlist
					long age = timestamp - playlistFile.timestamp;
					// A negative age, meaning the saved timestamp is in the future, also counts as
					// stale. For example, with maxAge 86400000, a file saved 25 hours ago has age
					// 90000000 and is stale.
					if (maxAge > 0
							&& (age < 0 || age > maxAge)) {
						// playlist is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						// retrieve the playlist
						newPlaylist = playlistFile.createPlaylist(this);
						setStatus( PlaylistStatus.FRESH );
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass of it; reversing the order
				// would turn NOT_FOUND into ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	/**
	 * Returns status of playlist (i.e., state the service last cached in preferences).
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev710560.app784255.Audio301216.PlaylistManager",
				Context.MODE_PRIVATE);
		// Returns UNKNOWN until setStatus has stored a value in this preferences file.
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves playlist using specified filename.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Must be set before saving starts, because onDestroy cancels the loader only when the
			// status is not SAVING.
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}

			try {
				playlistFile.save( this, filename );

				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();

				intent.setAction("com.mivorio.dev710560.app784255.Audio301216.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME",
						filename);
				sendBroadcast(intent);

				// Returns early to skip the error path below; after a save attempt, only an
				// IOException reaches it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// if we get here, some kind of problem occurred
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError( filename, null );
	}

	/**
	 * Updates the field, which broadcasts and onDestroy read, and preferences, which getStatus
	 * reads.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		// update preferences
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev710560.app784255.Audio301216.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes before returning, so the stored status is current before any
				// broadcast that follows.
				editor.commit(); // need immediate status update
			}
		}
	}
	
	private void broadcastError( String filename, String playlistId ) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev710560.app784255.Audio301216.PlaylistManager.broadcast.ERROR" );
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status as it is at send time, so callers run setStatus before calling this.
		intent.putExtra( "com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS", status.name() );
		if( filename != null ) {
			intent.putExtra( "com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename );
		}
		if( playlistId != null ) {
			intent.putExtra( "com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		}
		sendBroadcast( intent );	
	}

	/**
	 * Utility method to check whether playlist is expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Utility method to check whether playlist is loading (aka getting ready to use).
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as loading.
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Utility method to check whether playlist is saving (aka getting ready to use).
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// only cancel if not used for saving playlist
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if ((playlistFile.isRunning() || playlistFile.isPending())) {
					// attempting to cancel
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev710560.app784255.Audio301216.PlaylistManager.action.LOAD".equals(action)) {
				setStatus( PlaylistStatus.LOADING );

				// load playlist file
				String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, which is 24 hours.
				long maxAge = intent.getLongExtra( "com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );

				// load playlist (if it exists)
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist( filename, maxAge);

					// Checked after the load returns because a CANCEL can arrive on the main
					// thread while loading is in progress.
					if (!cancelled
							&& (playlistFile == null || !playlistFile.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						// load succeeded if playlist is not null
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();

								loadedIntent.setAction("com.mivorio.dev710560.app784255.Audio301216.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// keep playlist in memory until process is killed
								setCurrentPlaylist(playlist);

								loadedIntent
										.putExtra(
												"com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME",
												filename);
								sendBroadcast(loadedIntent);
							}
						} else {
							// playlist was not loaded (due to error or stale);
							// broadcast status
							Intent notLoadedIntent = new Intent();

							notLoadedIntent
									.setAction("com.mivorio.dev710560.app784255.Audio301216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							notLoadedIntent.putExtra(
									"com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS",
									status.name());
							notLoadedIntent.putExtra(
									"com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME",
									filename);

							sendBroadcast(notLoadedIntent);
						}
					} else {
						// this action was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError( filename, null );
					}
				} else {
					// no filename given
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError( filename, null );
				}
			} else if ("com.mivorio.dev710560.app784255.Audio301216.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus( PlaylistStatus.EXPANDING );

				Playlist playlist = null;

				// get currently loaded playlist
				Playlist templatePlaylist = getCurrentPlaylist();
				if( templatePlaylist != null ) {
					String playlistId = templatePlaylist.id;
	
					// get specified arrays (that will provide data to expand
					// items in playlist)
					int filesResId = intent
							.getIntExtra(
									"com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titlesResId = intent
							.getIntExtra(
									"com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descriptionsResId = intent
							.getIntExtra(
									"com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypesResId = intent
							.getIntExtra(
									"com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					String filename = intent
							.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check, so a save can still be requested;
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename))
							&& intent
									.getBooleanExtra(
											"com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
	
					// expand playlist using specified arrays (if possible)
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError( null, templatePlaylist.id );
					} else if (templatePlaylist != null) {
						// retrieve arrays specified in intent
						Resources resources = getResources();
	
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander( templatePlaylist.id, templatePlaylist.title );
	
							if (playlistExpander != null) {
								String[] audioFiles = resources
										.getStringArray(filesResId);
								String[] audioTitles = resources
										.getStringArray(titlesResId);
								String[] audioDescriptions = resources
										.getStringArray(descriptionsResId);
								String[] audioTrackTypes = resources
										.getStringArray(trackTypesResId);
	
								// copy template settings to expander
								playlistExpander.folder = templatePlaylist.folder;
								playlistExpander.filePrefix = templatePlaylist.filePrefix;
								playlistExpander.subfolder = templatePlaylist.subfolder;
								playlistExpander.fileSuffix = templatePlaylist.fileSuffix;
	
								// interpolate downloaded audio files, etc. into items
								// in playlist
									playlist = playlistExpander.expand(audioFiles,
										audioTitles, audioDescriptions,
	
										audioTrackTypes).build();
							}
						}
					}
	
					// Cancellation is checked first, so a cancelled expander reports
					// CANCELLED_EXPANDING even if a playlist came back.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError( null, templatePlaylist.id );
					} else if (playlist != null) {
						// Set before the optional save, which then moves the status on to SAVING
						// and then to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
	
						// notify interested broadcast receivers
						if (playlist != null) {
							Intent expandedIntent = new Intent();
	
							expandedIntent
									.setAction("com.mivorio.dev710560.app784255.Audio301216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
							// keep playlist in memory only until process is killed
							setCurrentPlaylist(playlist);

							expandedIntent
									.putExtra(
											"com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID",
											playlist.id);
	
							sendBroadcast(expandedIntent);
						}
	
						// if requested, save new playlist using specified filename
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError( null, playlistId );
					}
				} else {
					// template playlist is null (load failed?)
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError( null, null );	
				}
			} else if ("com.mivorio.dev710560.app784255.Audio301216.PlaylistManager.action.SAVE"
					.equals(action)) {
				// A missing current playlist or filename ends in ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);

				// retrieve current playlist in memory
				Playlist playlist = getCurrentPlaylist();

				// retrieve filename from intent
				String filename = intent
						.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");

				// save playlist to specified filename
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev710560.app784255.Audio301216.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread, because the worker thread may be busy with the very
			// intent being cancelled. The intent still goes to super, which queues it, and
			// onHandleIntent then does nothing with it.
			if ("com.mivorio.dev710560.app784255.Audio301216.PlaylistManager.action.CANCEL".equals(action)) {
	
				// interpret cancellation as a request to halt load, expanding, or saving of playlist
				// (resulting in a request to destroy this intent service);
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
	
				// stop loading/saving/expanding immediately
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
