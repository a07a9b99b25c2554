/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast. It also writes a status name to SharedPreferences so
 * that other components can poll it through the static helpers. onStartCommand runs on the main
 * thread and handles CANCEL at once by raising the cancelled flag and cancelling the active loader
 * or expander, while onHandleIntent dispatches LOAD, EXPAND and SAVE. The playlist produced by
 * LOAD or EXPAND is kept in a static field, and EXPAND and SAVE take their input from it, so they
 * depend on a prior LOAD or a setCurrentPlaylist call.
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

public class Audio301247_PlaylistManager extends IntentService {
		
		/**
		 * Static, so the playlist outlives the service instance, which stops itself when its queue
		 * empties; a later instance and outside callers see the same value.
		 */
		private static Playlist currentPlaylist;
		/**
		 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
		 * setStatus keeps it in step with the persisted copy.
		 */
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		/**
		 * Set only from onStartCommand and never cleared, so every request this instance handles
		 * after a CANCEL is reported as cancelled.
		 */
		private volatile boolean cancelled;
		
		/**
		 * Holds the active loader or expander so that onStartCommand and onDestroy can cancel it
		 * from the main thread.
		 */
		private volatile Playlist.PlaylistLoader loader;
		private volatile Playlist.PlaylistExpander expander;
		
		public Audio301247_PlaylistManager() {
			super("Audio301247_PlaylistManager");
		}
				
		static Playlist getCurrentPlaylist() {
			return currentPlaylist;
		}
		
		
		/**
		 * Returns a playlist only when the load was neither cancelled nor failed and the file is
		 * young enough; otherwise it returns null. The reason is left in status, or status is left
		 * as the caller set it. Example: maxFileAge 86400000 and a timestamp two days old gives
		 * age 172800000, which is STALE. A timestamp in the future gives a negative age, which is
		 * also STALE. A maxFileAge of zero or less skips the check.
		 */
		private Playlist loadPlaylist(String name, long maxFileAge) {
			Playlist p = null;
			loader = new Playlist.PlaylistLoader();
			if (null != loader) {
				try {
					// Taken before the load, so time spent reading does not count toward the
					// file's age.
					long now = System.currentTimeMillis();
					loader.load(this,name);
					if (!loader.isCancelled() && !loader.hasFailed()) {
						long age = now - loader.timestamp;
						if ((maxFileAge > 0) && ((age < 0) || (age > maxFileAge))) {
							setStatus(PlaylistStatus.STALE);						
						}
						else {
							p = loader.createPlaylist(this);		
							setStatus(PlaylistStatus.FRESH);
						}
					}
				}
				catch (FileNotFoundException fnfe) {
					setStatus(PlaylistStatus.NOT_FOUND);
				}						
				catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}	
			}
			return p;
		}
		
		
		/**
		 * Can be called from any component with a ContextWrapper and works whether or not the
		 * service is running. With no stored key it returns UNKNOWN.
		 */
		static PlaylistStatus readStatus(ContextWrapper c) {
			PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
			SharedPreferences prefs = c.getSharedPreferences("com.mivorio.dev710560.app784255.Audio301247.PlaylistManager",Context.MODE_PRIVATE);
			if (prefs != null) {
				if (prefs.contains("STATUS")) {
					readStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));					
				}
			}
			return readStatus;
		}
		
		static void setCurrentPlaylist(Playlist p) {
			currentPlaylist = p;
		}
		
		/**
		 * commit() writes synchronously, so a readStatus call made right after sees the new value.
		 */
		private void setStatus(PlaylistStatus newStatus) {
			status = newStatus;
			SharedPreferences prefs = Audio301247_PlaylistManager.this.getSharedPreferences("com.mivorio.dev710560.app784255.Audio301247.PlaylistManager",Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edits = prefs.edit();
				if (edits != null) {
					edits.putString("STATUS", newStatus.name());
					edits.commit();
				}
			}
		}
		/**
		 * A null playlist or a null or empty name skips the save and falls through to
		 * ERROR_SAVING. On success it broadcasts PLAYLIST_SAVED and returns early. An IOException
		 * also falls through to the error path.
		 */
		private void savePlaylist(Playlist p, String name) {
			if ((p != null) && (name != null) && (!"".equals(name))) {
				setStatus(PlaylistStatus.SAVING);
				
				loader = new Playlist.PlaylistLoader(p);
				if (null == loader) return;
				
				try {
					loader.save(this, name);
					setStatus(PlaylistStatus.SAVED);
					Intent savedBroadcast = new Intent();
					savedBroadcast.setAction("com.mivorio.dev710560.app784255.Audio301247.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					savedBroadcast.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME",name);
					sendBroadcast(savedBroadcast);						
					return;
				}						
				catch (IOException ioe) {
					ioe.printStackTrace();
				}								
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(name,null);
		}
		/**
		 * Copies the current status field into the STATUS extra, so callers set the status first;
		 * receivers tell failure kinds apart by that extra.
		 */
		private void broadcastError(String fileName, String playlistId) {
			Intent errorBroadcast = new Intent();
			errorBroadcast.setAction("com.mivorio.dev710560.app784255.Audio301247.PlaylistManager.broadcast.ERROR");
			errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			errorBroadcast.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS",status.name());
			if (null != fileName) {
				errorBroadcast.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME",fileName);
			}
			if (null != playlistId) {
				errorBroadcast.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID",playlistId);
			}
			sendBroadcast(errorBroadcast);						
		}
		
		/**
		 * These predicates read the persisted value, not the instance field, so they return the
		 * last status written even after the service has stopped.
		 */
		static boolean isExpanding(ContextWrapper c) {
			return (readStatus(c) == PlaylistStatus.EXPANDING);
		}
		static boolean isLoadingOrExpanding(ContextWrapper c) {
			PlaylistStatus s = readStatus(c);
			return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
		}	
		static boolean isSavingOrExpanding(ContextWrapper c) {
			PlaylistStatus s = readStatus(c);
			return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);			
		}	

		@Override
		public void onCreate() {			
			super.onCreate();
		}
		@Override
		public void onDestroy() {
			// A save in progress is left to finish, while a load is cancelled by setting its state
			// directly. An active expander is cancelled in both cases.
			if (status != PlaylistStatus.SAVING) {
				if ((loader != null) && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if ((expander != null) && (expander.isPending() || expander.isRunning())) expander.cancel();
			super.onDestroy();
		}


		/**
		 * This method is invoked on the worker thread with a request to process.
		 * Only one Intent is processed at a time, but the processing happens on a
		 * worker thread that runs independently from other application logic.
		 * So, if this code takes a long time, it will hold up other requests to
		 * the same IntentService, but it will not hold up anything else.
		 * When all requests have been handled, the IntentService stops itself,
		 * so you should not call {@link #stopSelf}.
		 *
		 * @param intent The value passed to {@link
		 *               Context#startService(Intent)}.
		 */
		@Override
		protected void onHandleIntent(Intent intent) {
			if (intent != null) {
				final String action = intent.getAction();
				if ("com.mivorio.dev710560.app784255.Audio301247.PlaylistManager.action.LOAD".equals(action)) {
					
					setStatus(PlaylistStatus.LOADING);

					// Load the playlist
					String fileName = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
					// Default maximum age: one day
					long maxFileAge = intent.getLongExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);					
					// A missing or empty file name is reported as ERROR_LOADING before any loader
					// is created.
					if ((fileName == null) || "".equals(fileName)) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(fileName,null);
						return;
					}
					Playlist p = loadPlaylist(fileName,maxFileAge);
					
					// Cancellation is checked after the load, whether it came from the CANCEL
					// flag, from the loader, or from an expander left over from an earlier EXPAND
					// in this instance.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName,null);
						return;
					}					
					if (null != p) {
						if (p != null) {
							Intent loadedBroadcast = new Intent();
							loadedBroadcast.setAction("com.mivorio.dev710560.app784255.Audio301247.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sendBroadcast so that receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = p;
							loadedBroadcast.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME",fileName);
							sendBroadcast(loadedBroadcast);						
						}
					}
					else {
						Intent notLoadedBroadcast = new Intent();
						notLoadedBroadcast.setAction("com.mivorio.dev710560.app784255.Audio301247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS holds STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the
						// loader failed without throwing.
						notLoadedBroadcast.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.STATUS",status.name());
						notLoadedBroadcast.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME",fileName);
						sendBroadcast(notLoadedBroadcast);					
					}
					
				} 
				else if ("com.mivorio.dev710560.app784255.Audio301247.PlaylistManager.action.EXPAND".equals(action)) {
					
					setStatus(PlaylistStatus.EXPANDING);
					
					Playlist p = null;
					// A snapshot of the static field, so a setCurrentPlaylist call made during the
					// expansion does not change the input.
					Playlist inputPlaylist = currentPlaylist;
					String playlistId = (inputPlaylist != null ? inputPlaylist.id : null);
					if (inputPlaylist != null) {
						int filesId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILES_RES_ID",0);
						int titlesId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TITLES_RES_ID",0);
						int descriptionsId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
						int trackTypesId = intent.getIntExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
						String fileName = intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME");
						// An empty file name disables the follow-up save; a null name passes this
						// test, and savePlaylist then reports ERROR_SAVING.
						boolean saveAfterExpanding = !"".equals(fileName) && (intent.getBooleanExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
						
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null,inputPlaylist.id);
						}				
						else if (null != inputPlaylist) {
							Resources res = getResources();
							if (null != res) {
								expander = new Playlist.PlaylistExpander(inputPlaylist.id,inputPlaylist.title);
								if (null != expander) {
									String[] files = res.getStringArray(filesId);
									String[] titles = res.getStringArray(titlesId);
									String[] descriptions = res.getStringArray(descriptionsId);
									String[] trackTypes = res.getStringArray(trackTypesId);
	
									// Metadata is copied from the input playlist, and expand then
									// builds the tracks from the four parallel resource arrays.
									expander.description = inputPlaylist.description;
									expander.author = inputPlaylist.author;
									expander.imageUrl = inputPlaylist.imageUrl;
									expander.link = inputPlaylist.link;
									p = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
						if (status == PlaylistStatus.CANCELLED_EXPANDING) {
							// Already reported above.
						}
						else if ((expander != null) && (expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null,playlistId);
							return;
						}
						if (null != p) {
							setStatus(PlaylistStatus.EXPANDED);
							if (p != null) {
								Intent expandedBroadcast = new Intent();
								expandedBroadcast.setAction("com.mivorio.dev710560.app784255.Audio301247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = p;
								expandedBroadcast.putExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.PLAYLIST_ID",p.id);
								sendBroadcast(expandedBroadcast);						
							}
							
							// Runs after currentPlaylist has been replaced, so the saved playlist
							// and the one receivers see are the same.
							if (saveAfterExpanding) {
								savePlaylist(p,intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME"));
							}						
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null,playlistId);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,null);
					}
					
				} 
				else if ("com.mivorio.dev710560.app784255.Audio301247.PlaylistManager.action.SAVE".equals(action)) {
					setStatus(PlaylistStatus.SAVING);
					// Saves whatever currentPlaylist holds, so with no prior LOAD or EXPAND a null
					// playlist leads to ERROR_SAVING.
					savePlaylist(currentPlaylist,intent.getStringExtra("com.mivorio.dev710560.app784255.PlaylistManager.extra.FILENAME"));
				} 
				else if ("com.mivorio.dev710560.app784255.Audio301247.PlaylistManager.action.CANCEL".equals(action)) {
					// Do nothing - just handle the cancellation in onStartCommand()
				}
			}
		}
		
		/* (non-Javadoc)
		 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
		 */
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			// This runs on the main thread before the intent is queued, so CANCEL takes effect
			// while the worker is still busy with a LOAD or EXPAND.
			if (intent != null) {
				final String action = intent.getAction();
				if ("com.mivorio.dev710560.app784255.Audio301247.PlaylistManager.action.CANCEL".equals(action)) {
					cancelled = true;
					if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					if (expander != null) expander.cancel();
					// Stops the service, which triggers onDestroy and its cancellation of the
					// loader or expander.
					stopSelf();
				}
			}
			// CANCEL intents are still passed to super and queued; onHandleIntent ignores them.
			return super.onStartCommand(intent, flags, startId);
		}
	}
