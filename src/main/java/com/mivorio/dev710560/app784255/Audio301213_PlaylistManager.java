/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast. Each step writes a PlaylistStatus both to a volatile field
 * and to private SharedPreferences, so other components can poll it through the static getStatus
 * helpers. The playlist in use is held in a static field, which load and expand replace just
 * before broadcasting. A CANCEL intent is acted on in onStartCommand on the main thread: it sets
 * the cancelled flag and cancels the active loader or expander, which the worker thread checks
 * afterwards.
 */
package com.mivorio.dev710560.app784255;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio301213_PlaylistManager extends IntentService {

	private static final String COMPONENT_NAME = "com.mivorio.dev710560.app784255.Audio301213.PlaylistManager";

  public static final String ACTION_LOAD = "com.mivorio.dev710560.app784255.Audio301213.PlaylistManager.action.LOAD";
  public static final String ACTION_SAVE = "com.mivorio.dev710560.app784255.Audio301213.PlaylistManager.action.SAVE";
  public static final String ACTION_EXPAND = "com.mivorio.dev710560.app784255.Audio301213.PlaylistManager.action.EXPAND";
  public static final String ACTION_CANCEL = "com.mivorio.dev710560.app784255.Audio301213.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	  public static final String BROADCAST_PLAYLIST_LOADED = 	"com.mivorio.dev710560.app784255.Audio301213.PlaylistManager.broadcast.PLAYLIST_LOADED";
	  public static final String BROADCAST_PLAYLIST_NOT_LOADED = 	"com.mivorio.dev710560.app784255.Audio301213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	  public static final String BROADCAST_PLAYLIST_EXPANDED = 	"com.mivorio.dev710560.app784255.Audio301213.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	  public static final String BROADCAST_PLAYLIST_SAVED = 	"com.mivorio.dev710560.app784255.Audio301213.PlaylistManager.broadcast.PLAYLIST_SAVED";
	  public static final String BROADCAST_ERROR = 	"com.mivorio.dev710560.app784255.Audio301213.PlaylistManager.broadcast.ERROR";

	
	/**
	 * Shared with other components in the package, and replaced only after a successful load or
	 * expand, just before the matching broadcast.
	 */
	private static Playlist currentPlaylist = null;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Audio301213_PlaylistManager() {
		super("Audio301213_PlaylistManager");
	}

	/**
	 * Reads the status that setStatus persisted, or UNKNOWN when nothing has been stored yet.
	 * Because setStatus stores status.name(), valueOf maps it back to the same constant.
	 */
	static PlaylistStatus getStatus( ContextWrapper contextWrapper ) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(COMPONENT_NAME, Context.MODE_PRIVATE);
    if( prefs != null && prefs.contains(PREFS_STATUS) ) {
    	status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    
	  return status;   	
	}

	static boolean isLoadingOrExpanding( ContextWrapper contextWrapper ) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding( ContextWrapper contextWrapper ) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper contextWrapper ) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Written by the worker thread and read from onDestroy and the broadcast helpers, so it is
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The latest loader and expander are kept so that onStartCommand and onDestroy, running on the
	 * main thread, can cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled = false;

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. In any other state, a pending or running loader is
		// marked cancelled.
		if( status != PlaylistStatus.SAVING) {
			if( loader != null ) {
				if( loader.isRunning() || loader.isPending() )
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if( expander != null ) {
			if( expander.isRunning() || expander.isPending() )
				expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here rather than in onHandleIntent because the worker thread handles
		// intents in turn and would only reach this one after the current job. The super call
		// still queues the intent, and onHandleIntent ignores it.
		if( intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
			cancelled = true;
			if( loader != null )
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if( expander != null )
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if( intent == null )
			return;
		String action = intent.getAction();
		if( ACTION_LOAD.equals(action) ) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME );
			// The default maximum age is 86400000 ms, which is 24 hours.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if( filename == null || "".equals(filename) ) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist loadedPlaylist = loadPlaylist( filename, maxAge );
			// The result is reported as loaded or not loaded only when neither the service flag
			// nor the loader or expander was cancelled. Otherwise CANCELLED_LOADING is stored and
			// an error is broadcast.
			if( !cancelled 
					&& (loader == null || !loader.isCancelled()) 
					&& (expander == null || !expander.isCancelled()) ) {
				// A null playlist is broadcast as not loaded, carrying whatever status
				// loadPlaylist left behind in the extras.
				if( loadedPlaylist != null )
					broadcastPlaylistLoaded( filename, loadedPlaylist );
				else
					broadcastPlaylistNotLoaded( filename );
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else if( ACTION_EXPAND.equals(action) ) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the static current playlist, so a load or setCurrentPlaylist must
			// come first. Without one, ERROR_EXPANDING is broadcast.
			Playlist p = currentPlaylist;
			String playlistId = null;
			Playlist expandedPlaylist = null;
			if( p != null ) {
				playlistId = p.id;
				// The four string-array ids come from the intent, and each defaults to 0 when
				// absent.
				int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME );
				// Saving after expansion is skipped for an empty filename. A missing filename
				// still reaches savePlaylist, which reports ERROR_SAVING.
				boolean save = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if( cancelled ) {
					expandedPlaylist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError( null, p.id );
					return;
				} else if( p == null ) {
					expandedPlaylist = null;
				} else {
					Resources r = this.getResources();
					if( r != null ) {
						expander = new Playlist.PlaylistExpander(p.id, p.title);
						if( expander != null ) {
							String[] files = r.getStringArray(filesRes);
							String[] titles = r.getStringArray(titlesRes);
							String[] descriptions = r.getStringArray(descriptionsRes);
							String[] trackTypes = r.getStringArray(trackTypesRes);
							Playlist.PlaylistExpander activeExpander = expander;
							// The expanded playlist inherits maxAge, timeout, delay and inUse from
							// the current playlist.
							activeExpander.maxAge = p.maxAge;
							activeExpander.timeout = p.timeout;
							activeExpander.delay = p.delay;
							activeExpander.inUse = p.inUse;
							expandedPlaylist = activeExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is checked before the null result, so a cancelled expansion reports
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if( expander != null && expander.isCancelled() ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError( null, playlistId );					
				} else if( expandedPlaylist == null ) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError( null, playlistId );
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					// Broadcasting before saving makes the expanded playlist current even if the
					// save then fails. The save then moves the status on to SAVED or ERROR_SAVING.
					if( expandedPlaylist != null )
						broadcastPlaylistExpanded(expandedPlaylist);
					if( save )
						savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError( null, null );
			}
		} else if( ACTION_SAVE.equals(action) ) {
			// savePlaylist sets SAVING again and saves whatever currentPlaylist holds when this
			// intent is handled.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist( currentPlaylist, intent.getStringExtra(EXTRA_FILENAME) );
		} else if( ACTION_CANCEL.equals(action) ) {
			// Cancelling is handled in onStartCommand
		}
	}

	private void savePlaylist(Playlist pl, String f) {
		if( pl == null || f == null || "".equals(f) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError( f, null );
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared loader field, so onDestroy sees it but leaves it alone while the
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(pl);
		if( loader != null ) {
			try {
				loader.save(this, f);
				setStatus(PlaylistStatus.SAVED);
				broadcastSave(f);
			} catch ( IOException e ) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError( f, null );
			}
		}
	}

	private Playlist loadPlaylist(String f, long maxAge) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if( loader != null ) {
			try {
				// The time is read before loading, so time spent loading does not count against
				// the maximum age.
				long current = System.currentTimeMillis();
				loader.load(this, f);
				if( !loader.isCancelled() && !loader.hasFailed() ) {
					long playlistTimestamp = loader.timestamp;
					long diff = current - playlistTimestamp;
					// A maxAge of 0 or less turns the age check off, and a timestamp in the future
					// (negative diff) also counts as stale. Example: with maxAge 86400000 and a
					// playlist saved 25 hours earlier, diff is 90000000, so the status becomes
					// STALE and null is returned.
					if( maxAge > 0 && (diff < 0 || diff > maxAge) ) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e1) {
				// A missing file is recorded as NOT_FOUND, separate from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	private void setStatus(PlaylistStatus status) {
		// The field copy feeds the status extra of the broadcasts. commit writes synchronously, so
		// a getStatus call made right after this returns sees the new value.
		this.status = status;
    SharedPreferences prefs = getSharedPreferences(COMPONENT_NAME, Context.MODE_PRIVATE);
    if( prefs != null ) {
	    SharedPreferences.Editor ed = prefs.edit();
	    if( ed != null ) {
	    	ed.putString(PREFS_STATUS, status.name());
	    	ed.commit();
	    }
    }
	}

	private void broadcastSave( String filename ) {
	  final Intent resultIntent = new Intent();
	  resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	  resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    resultIntent.putExtra(EXTRA_FILENAME, filename);
    sendBroadcast(resultIntent);		
	}
	
	/**
	 * Receivers get the current status name so they can tell which step failed. The filename and
	 * playlist id are added only when known.
	 */
	private void broadcastError( String filename, String playlistId) {
	  final Intent resultIntent = new Intent();
	  resultIntent.setAction(BROADCAST_ERROR);
	  resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    resultIntent.putExtra(EXTRA_STATUS, status.name());
    if( filename != null )
    	resultIntent.putExtra(EXTRA_FILENAME, filename);
    if( playlistId != null )
    	resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    sendBroadcast(resultIntent);		
	}
	
	private void broadcastPlaylistNotLoaded( String filename ) {
	  final Intent resultIntent = new Intent();
	  resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	  resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    resultIntent.putExtra(EXTRA_STATUS, status.name());
    resultIntent.putExtra(EXTRA_FILENAME, filename);
    sendBroadcast(resultIntent);
	}
	
	/**
	 * The static playlist is set before sending, so a receiver that calls getCurrentPlaylist sees
	 * the new one. A null playlist sends nothing.
	 */
	protected void broadcastPlaylistLoaded( String filename, Playlist playlist ) {
		if( playlist != null ) {
		  final Intent resultIntent = new Intent();
		  resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		  resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		  setCurrentPlaylist(playlist);
      resultIntent.putExtra(EXTRA_FILENAME, filename);
	    sendBroadcast(resultIntent);
		}		
	}

	/**
	 * Follows the same order as the loaded broadcast, but carries the playlist id instead of a
	 * filename.
	 */
	protected void broadcastPlaylistExpanded( Playlist playlist ) {
		if( playlist != null ) {
		  final Intent resultIntent = new Intent();
		  resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		  resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		  setCurrentPlaylist(playlist);
      resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    sendBroadcast(resultIntent);
		}		
	}
}
