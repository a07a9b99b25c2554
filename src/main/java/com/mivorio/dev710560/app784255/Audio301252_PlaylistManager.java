/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time. The result is kept in the static currentPlaylist, which the EXPAND and SAVE actions read,
 * so one of them usually runs after a LOAD or after setCurrentPlaylist. Each status change is
 * written to private SharedPreferences, so the static is* methods can report progress from any
 * context, and outcomes go out as broadcasts. CANCEL is caught in onStartCommand on the main
 * thread, before it would queue, and sets flags that the running worker checks.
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

public class Audio301252_PlaylistManager extends IntentService {
  /**
   * Static, so it outlives each service instance and is shared with callers through
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because it is written on the worker thread and read in onDestroy on the main thread.
   */
  private volatile PlaylistStatus status;
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistLoader playlistFile;
  
  public Audio301252_PlaylistManager() {
		super("Audio301252_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
  
  static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
  
  /**
   * Returns null unless the file loads without being cancelled or failing and is fresh enough; the
   * status it sets is what the caller later reports.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
  	Playlist p = null;
  	playlistFile = new Playlist.PlaylistLoader();
  	if (playlistFile != null) {
    	try {
    		// Taken before load, so the time spent loading does not count toward the file's age.
    		long now = System.currentTimeMillis();
        playlistFile.load(this, filename);
        if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
        	long ageMilliseconds = now - playlistFile.timestamp;
        	// With the default one-day maxAge of 86400000 ms, a file written 25 hours ago
        	// (90000000 ms) is STALE; a timestamp in the future gives a negative age and is also
        	// STALE, and maxAge <= 0 turns the check off.
        	if (maxAge > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAge)) {
        		// expired
        		setStatus(PlaylistStatus.STALE);
        	} else {
        		p = playlistFile.createPlaylist(this);
        		setStatus(PlaylistStatus.FRESH);
        	}
        }
      } catch (FileNotFoundException e) {
      	setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
      	e.printStackTrace();
      	setStatus(PlaylistStatus.ERROR_LOADING);
      }
  	}
  	return p;
  }
  
  /**
   * Must use the same preferences name and "STATUS" key as setStatus; if the key is absent it
   * returns UNKNOWN, and valueOf throws if the stored text is not a constant name.
   */
  static PlaylistStatus readStoredStatus(ContextWrapper context) {
  	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev710560.app784255.Audio301252.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      result = PlaylistStatus.valueOf(s);
    }
    return result;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
  	currentPlaylist = playlist;
	}
  
  /**
   * A null playlist or a null or empty filename skips the write and reports ERROR_SAVING through
   * an error broadcast.
   */
  private void savePlaylist(Playlist p, String filename) {
  	if (p != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      playlistFile = new Playlist.PlaylistLoader(p);
      if (playlistFile != null) {
        try {
        	playlistFile.save(this, filename);
        	setStatus(PlaylistStatus.SAVED);
          Intent i = new Intent();
          i.setAction("com.mivorio.dev710560.app784255.Audio301252.PlaylistManager.broadcast.PLAYLIST_SAVED");
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(i);
        } catch (IOException e) {
	      	e.printStackTrace();
	      	setStatus(PlaylistStatus.ERROR_SAVING);
	      	broadcastError(filename, null);
				}
      }
  	} else {
  		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
  	}
	}
  
  /**
   * commit writes synchronously, so a status read through readStoredStatus right after this
   * returns sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus) {
  	status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app784255.Audio301252.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
    	SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
      	editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
	
  /**
   * Sends the current status name, so callers set the status first; the filename and playlist id
   * extras are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId) {
  	Intent intent = new Intent();
  	intent.setAction("com.mivorio.dev710560.app784255.Audio301252.PlaylistManager.broadcast.ERROR");
  	intent.addCategory(Intent.CATEGORY_DEFAULT);
  	intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS", status.name());
  	if (filename != null) {
  		intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
  	}
  	if (playlistId != null) {
  		intent.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID", playlistId);
  	}
  	sendBroadcast(intent);
  }
  
	static boolean isExpanding(ContextWrapper context) {
  	PlaylistStatus storedStatus = readStoredStatus(context);
  	return PlaylistStatus.EXPANDING == storedStatus;
  }
  
  static boolean isLoading(ContextWrapper context) {
  	PlaylistStatus storedStatus = readStoredStatus(context);
  	// EXPANDING counts as loading here, and as saving in isSaving.
  	return PlaylistStatus.LOADING == storedStatus || PlaylistStatus.EXPANDING == storedStatus; 
  }
  
  static boolean isSaving(ContextWrapper context) {
  	PlaylistStatus storedStatus = readStoredStatus(context);
  	return PlaylistStatus.SAVING == storedStatus || PlaylistStatus.EXPANDING == storedStatus; 
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
  }
  
  @Override
  public void onDestroy() {
  	// The loader is left alone while a save is in progress; otherwise a pending or running load is
  	// marked cancelled before the service goes away.
  	if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
      playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
  	}
  	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
  		playlistExpander.cancel();
  	}
  	super.onDestroy();
  }
  
	@Override
  protected void onHandleIntent(Intent intent) {
  	if (intent != null) {
  		String action = intent.getAction();
  		if ("com.mivorio.dev710560.app784255.Audio301252.PlaylistManager.action.LOAD".equals(action)) {
  			setStatus(PlaylistStatus.LOADING);
  			
  			Playlist p = null;
  			String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
  			// With no MAX_AGE extra, a playlist may be at most one day old.
  			long maxAge = intent.getLongExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
  			if (filename != null && !"".equals(filename)) {
    			p = loadPlaylist(filename, maxAge);
					// A cancel wins even if a playlist was produced, so nothing cancelled becomes
					// currentPlaylist.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
  					setStatus(PlaylistStatus.CANCELLED_LOADING);
  					broadcastError(filename, null);
					} else if (p != null) {
  					if (p != null) {
    					Intent i = new Intent();
    					i.setAction("com.mivorio.dev710560.app784255.Audio301252.PlaylistManager.broadcast.PLAYLIST_LOADED");
    					i.addCategory(Intent.CATEGORY_DEFAULT);
    					currentPlaylist = p;
    					i.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
    					sendBroadcast(i);
  					}
					} else {
  					// The STATUS extra carries what loadPlaylist left: STALE, NOT_FOUND,
  					// ERROR_LOADING, or still LOADING if the loader failed without an exception.
  					Intent i = new Intent();
  					i.setAction("com.mivorio.dev710560.app784255.Audio301252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
  					i.addCategory(Intent.CATEGORY_DEFAULT);
  					i.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS", status.name());
  					i.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME", filename);
  					sendBroadcast(i);
					}
  			} else {
  				setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
  			}
  		} else if ("com.mivorio.dev710560.app784255.Audio301252.PlaylistManager.action.EXPAND".equals(action)) {
  			setStatus(PlaylistStatus.EXPANDING);
  			
  			Playlist p = null;
  			Playlist original = currentPlaylist;
  			if (original != null) {
    			String id = original.id;
    			// The four array resource ids must all be supplied, because each one is passed to
    			// getStringArray below.
    			int filesArrayId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID", 0);
    			int titlesArrayId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID", 0);
    			int descriptionsArrayId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    			int trackTypesArrayId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    			String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
    			// An empty filename turns saving off; a null filename leaves the choice to the
    			// flag, and savePlaylist then reports ERROR_SAVING.
    			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
    			
    			if (cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, original.id);
    			} else if (original != null) {
    				Resources resources = getResources();
    				if (resources != null) {
    					playlistExpander = new Playlist.PlaylistExpander(original.id, original.title);
    					if (playlistExpander != null) {
    						String[] files = resources.getStringArray(filesArrayId);
    						String[] titles = resources.getStringArray(titlesArrayId);
    						String[] descriptions = resources.getStringArray(descriptionsArrayId);
    						String[] trackTypes = resources.getStringArray(trackTypesArrayId);
    						
    						// set properties from original playlist
    						playlistExpander.author = original.author;
    						playlistExpander.album = original.album;
    						playlistExpander.imageUrl = original.imageUrl;
    						playlistExpander.link = original.link;
    						
    						p = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
    					}
    				}
    			}
    			// If the flag check above already reported the cancel and nothing was built,
    			// neither branch below runs, so only one error is broadcast.
    			if (playlistExpander != null && playlistExpander.isCancelled()) {
  					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
  					broadcastError(null, id);
    			} else if (p != null || !cancelled) {
      			if (p != null) {
      				setStatus(PlaylistStatus.EXPANDED);
  						if (p != null) {
    						Intent i = new Intent();
    						i.setAction("com.mivorio.dev710560.app784255.Audio301252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    						i.addCategory(Intent.CATEGORY_DEFAULT);
    						currentPlaylist = p;
    						i.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID", p.id);
    						sendBroadcast(i);
  						}
  						// The expanded playlist is broadcast and stored before the save, so
  						// listeners get PLAYLIST_EXPANDED even if the save then fails.
  						if (saveAfterExpanding) {
  							savePlaylist(p, filename);
  						}
      			} else {
      				setStatus(PlaylistStatus.ERROR_EXPANDING);
      				broadcastError(null, id);
      			}
      		}
  			} else {
  				// Reached only when there is no current playlist, so the error carries no id.
  				setStatus(PlaylistStatus.ERROR_EXPANDING);
  				broadcastError(null, null);
  			}
  		} else if ("com.mivorio.dev710560.app784255.Audio301252.PlaylistManager.action.SAVE".equals(action)) {
  			setStatus(PlaylistStatus.SAVING);
  			
  			// Saves whatever is current, which may be null if nothing has been loaded, expanded or
  			// set yet.
  			Playlist p = currentPlaylist;

  			String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
  			savePlaylist(p, filename);
  		}
  	}
  }
	
  /**
   * Runs on the main thread while onHandleIntent may be busy, so CANCEL acts at once instead of
   * waiting in the queue.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
  	// handle cancel
  	if (intent != null && "com.mivorio.dev710560.app784255.Audio301252.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
  		// Nothing in this class sets this back to false, so any later LOAD that this instance
  		// handles reports CANCELLED_LOADING.
  		cancelled = true;
  		if (playlistFile != null) {
        playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
  		}
  		if (playlistExpander != null) {
  			playlistExpander.cancel();
  		}
  		stopSelf();
  	}
    // The CANCEL intent is still queued, but onHandleIntent has no branch for it, so it does
    // nothing there.
    return super.onStartCommand(intent, flags, startId);
  }
}
