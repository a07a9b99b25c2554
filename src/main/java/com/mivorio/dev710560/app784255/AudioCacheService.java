/*
 * Keeps an in-memory index of cached audio files, keyed by source URI, and coordinates three
 * helper services through broadcasts: a downloader fetches files, a saver writes the index to a
 * named file, and a loader reads one back. Requests arrive as onStartCommand actions or as bound
 * calls through the CacheLoader interface. Each piece of work starts another service, and its
 * outcome returns through one of three receivers registered in onCreate. Those receivers update
 * the index and rebroadcast under the AudioCache action names. Switching cache files is sequenced:
 * the loaded index is saved first, the new name waits in pendingFile, and it is loaded once the
 * saver reports back.
 */
package com.mivorio.dev710560.app784255;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Besides running the broadcast workflow, the service implements CacheLoader itself, mostly by
 * forwarding to cacheMap, so bound clients reach the index through the service rather than holding
 * the map.
 */
public class AudioCacheService extends Service implements CacheLoader {
    /**
     * Registered in onCreate and unregistered in onDestroy; null means it is not registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private boolean saving;
    /**
     * Name of the most recently started save; saver broadcasts for any other name are ignored, and
     * it is reset to an empty string once an outcome for it arrives.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    /**
     * Name of the most recently started load; loader broadcasts whose filename differs are
     * ignored.
     */
    private String loadingFile;
    /**
     * File whose index is currently in cacheMap. Empty means nothing has been loaded yet, so
     * setCacheFile loads directly instead of saving first, and saveCache in onDestroy does
     * nothing.
     */
    private String loadedFile = "";
    /**
     * File to load once the running save finishes; empty means no switch is waiting.
     */
    private String pendingFile = "";
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Replaced wholesale when the loader returns an index and set to null in onDestroy, which is
     * why every delegate below checks it for null.
     */
    private CacheLoader cacheMap = new AudioCacheMap();
    /**
     * External observer kept on the service, not on the map, so it survives the map being replaced
     * by a load.
     */
    private Listener listener;

    private final Handler handler = new Handler();

    /**
     * Translates downloader broadcasts into index updates and AudioCache broadcasts. Every branch
     * requires a non-empty FROM_URI that the index already holds, so progress for unknown URIs is
     * dropped silently.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app784255.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.TO_PATH");
                        // FROM_URI and TO_PATH are relayed unchanged; TO_PATH may be null if the
                        // downloader omitted it.
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        Intent downloading = new Intent();
                        downloading.setAction("com.mivorio.dev710560.app784255.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", fromUri);
                        downloading.putExtra("com.mivorio.dev710560.app784255.extra.TO_PATH", toPath);
                        sendBroadcast(downloading);
                    }
                }
            }
            // Starts a new if rather than an else-if, but the action strings are distinct, so at
            // most one branch runs for any intent.
            if ("com.mivorio.dev710560.app784255.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.TO_PATH");
                        // Marks the item complete as well as DOWNLOADED; deleteCachedFile later
                        // reverses both fields.
                        cacheMap.setItemComplete(fromUri, true);
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // AUTOPLAY is copied through and defaults to false when the downloader did
                        // not send it.
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", false);
                        Intent downloaded = new Intent();
                        downloaded.setAction("com.mivorio.dev710560.app784255.AudioCache.broadcast.DOWNLOADED");
                        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                        downloaded.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", fromUri);
                        downloaded.putExtra("com.mivorio.dev710560.app784255.extra.TO_PATH", toPath);
                        downloaded.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", autoPlay);
                        sendBroadcast(downloaded);
                    }
                }
            } else if ("com.mivorio.dev710560.app784255.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cacheMap.hasItem(fromUri)) {
                        // A cancellation only updates the status; this receiver sends no
                        // AudioCache broadcast for it.
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                }
            } else if ("com.mivorio.dev710560.app784255.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cacheMap.hasItem(fromUri)) {
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.ERROR_MESSAGE");
                        // The downloader's message is forwarded with the URI as FILE. Without a
                        // message, sendError broadcasts ERROR with an empty FILE, so listeners do
                        // not learn which URI failed.
                        if (message != null && message.length() > 0) {
                            Intent error = new Intent();
                            error.setAction("com.mivorio.dev710560.app784255.AudioCache.broadcast.ERROR");
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            error.putExtra("com.mivorio.dev710560.app784255.extra.ERROR_MESSAGE", message);
                            error.putExtra("com.mivorio.dev710560.app784255.extra.FILE", fromUri);
                            sendBroadcast(error);
                        } else {
                            sendError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Each saver outcome (saved, cancelled or error) that matches savingFile clears the save state
     * and then starts any pending load. A file switch therefore continues even when the save of
     * the old file failed or was cancelled.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app784255.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.FILENAME");
                // Comparing with equals on the extra tolerates a null filename; savingFile is an
                // empty string between saves, so a saver broadcast for a name never requested here
                // does not match.
                if (filename != null && filename.equals(savingFile)) {
                    Intent saved = new Intent();
                    saved.setAction("com.mivorio.dev710560.app784255.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.mivorio.dev710560.app784255.extra.FILENAME", filename);
                    sendBroadcast(saved);
                    saving = false;
                    savingFile = "";
                    // pendingFile is cleared after the call whatever happens, so a pending name is
                    // tried once, even if loadCache skips it because the same file is already
                    // loading.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev710560.app784255.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    sendCancelled(filename);
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev710560.app784255.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    sendError();
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * On LOADED, replaces the whole index with the parcelled one and records it as loadedFile.
     * Cancelled and error outcomes only clear the load state, so loadedFile and cacheMap keep
     * their previous values.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app784255.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    loadedFile = filename;
                    // The previous map and any changes made to it since its last save are
                    // discarded here, which is why setCacheFile saves the current file before
                    // loading another. The cast requires the parcel to be an AudioCacheMap.
                    cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev710560.app784255.extra.AUDIO_CACHE");
                    // Covers the case where the pending file was loaded by some other path, so the
                    // saver receiver does not load it again later.
                    if (filename.equals(pendingFile)) {
                        pendingFile = "";
                    }
                    // The replacement map gets the same bridge onCreate installs on the first map,
                    // so status changes keep reaching STATUS_CHANGE broadcasts and the external
                    // listener.
                    cacheMap.setListener(new CacheLoader.Listener() {
                        @Override
                        public final void onStatusChanged(String fromUri, CacheItem.CacheState status) {
                            sendStatus(fromUri, status);
                            if (listener != null) {
                                listener.onStatusChanged(fromUri, status);
                            }
                        }
                    });
                    Intent loaded = new Intent();
                    loaded.setAction("com.mivorio.dev710560.app784255.AudioCache.broadcast.LOADED");
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    loaded.putExtra("com.mivorio.dev710560.app784255.extra.FILENAME", filename);
                    sendBroadcast(loaded);
                    // The load state is cleared only after LOADED is sent.
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev710560.app784255.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    // sendCancelled is shared with the saver path, so listeners get the same
                    // CANCELLED action for a cancelled load and a cancelled save.
                    sendCancelled(filename);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev710560.app784255.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    sendError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Hands a parcelled copy of the current index to AudioCacheSaver under the given name. It does
     * nothing for an empty name, a null map, or a name equal to savingFile; for example, two calls
     * with the same name before the first result arrives start the saver once.
     */
    private void saveCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMap != null) {
                if (!filename.equals(savingFile)) {
                    Intent service = new Intent(this, AudioCacheSaver.class);
                    service.putExtra("com.mivorio.dev710560.app784255.extra.AUDIO_CACHE", (AudioCacheMap)cacheMap);
                    service.putExtra("com.mivorio.dev710560.app784255.extra.FILENAME", filename);
                    // Recorded before the service starts so the saver's result broadcast can be
                    // matched against savingFile.
                    saving = true;
                    savingFile = filename;
                    startService(service);
                }
            }
        }
    }

    /**
     * Asks AudioCacheLoader to read the named file. It does nothing for an empty name, a null map,
     * or the file already being loaded. The result replaces cacheMap later, in
     * AudioCacheLoaderReceiver.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMap != null) {
                if (!filename.equals(loadingFile)) {
                    Intent service = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    service.putExtra("com.mivorio.dev710560.app784255.extra.FILENAME", filename);
                    loading = true;
                    loadingFile = filename;
                    startService(service);
                    // Starting the pending file consumes the pending request, so a later save
                    // result does not load it a second time.
                    if (filename.equals(pendingFile)) {
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Chooses among three cases; filename must be non-null. Example: with loadedFile "a.dat",
     * setCacheFile("b.dat") sets pendingFile to "b.dat" and saves "a.dat", and the SAVED broadcast
     * then triggers loadCache("b.dat"). Calling setCacheFile("a.dat") instead cancels any waiting
     * switch. With nothing loaded, the file is loaded at once. An empty name is ignored.
     */
    public final void setCacheFile(String filename) {
        if (filename.length() > 0) {
            if (loadedFile != null && loadedFile.length() != 0) {
                if (!filename.equals(loadedFile)) {
                    // Save the current cache first; the new one is loaded once saving finishes
                    pendingFile = filename;
                    saveCache(loadedFile);
                } else {
                    pendingFile = "";
                }
            } else {
                loadCache(filename);
            }
        }
    }

    /**
     * Returns true when the file is already cached or a download was started. It returns false for
     * a null map, an empty URI, or unavailable storage. With force the cache check is skipped. If
     * the index says the item is downloaded but its file is missing, the code falls through to a
     * fresh download.
     */
    public final boolean startDownload(final String fromUri, boolean force, boolean autoPlay) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!force && cacheMap.isDownloaded(fromUri)) {
                String toPath = cacheMap.getItemPath(fromUri);
                if (new File(toPath).exists()) {
                    // A cache hit resets the status to READY and answers with ALREADY_IN_CACHE,
                    // passing AUTOPLAY along as a download would.
                    cacheMap.setItemStatus(fromUri, CacheItem.CacheState.READY);
                    Intent alreadyThere = new Intent();
                    alreadyThere.setAction("com.mivorio.dev710560.app784255.AudioCache.broadcast.ALREADY_IN_CACHE");
                    alreadyThere.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyThere.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", fromUri);
                    alreadyThere.putExtra("com.mivorio.dev710560.app784255.extra.TO_PATH", toPath);
                    alreadyThere.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(alreadyThere);
                    return true;
                }
            }

            if (StorageUtils.isStorageAvailable()) {
                // QUEUED is set before the directory and path work, so observers see the request
                // before the downloader reports DOWNLOADING.
                cacheMap.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);

                // Ensure all of our directories exist
                new File(cacheMap.getCacheDirPath()).mkdirs();

                // Start the service
                String toPath = cacheMap.createItemPath(fromUri);
                cacheMap.setItemPath(fromUri, toPath);
                Intent service = new Intent(AudioCacheService.this, FileDownloader.class);
                service.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", fromUri);
                service.putExtra("com.mivorio.dev710560.app784255.extra.TO_PATH", cacheMap.getItemPath(fromUri));
                service.putExtra("com.mivorio.dev710560.app784255.extra.ACCEPT_HEADER", "audio/*");
                service.putExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", autoPlay);
                service.putExtra("com.mivorio.dev710560.app784255.extra.OVERWRITE", false);
                ArrayList<String> rejectTypes = new ArrayList<>();
                rejectTypes.add("text/html");
                service.putStringArrayListExtra("com.mivorio.dev710560.app784255.extra.UNACCEPTABLE_MIME_TYPES", rejectTypes);
                startService(service);

                return true;
            }
        }

        return false;
    }

    /**
     * Sends CANCEL to the downloader only while the item is DOWNLOADING; QUEUED or other states
     * are left alone. The outcome comes back as a CANCELLED broadcast handled in
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getItemStatus(fromUri);
            if (status == CacheItem.CacheState.DOWNLOADING) {
                Intent cancel = new Intent("com.mivorio.dev710560.app784255.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancel.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", fromUri);
                startService(cancel);
            }
        }
    }

    /**
     * Returns true once the item is known to be downloaded and storage is available, before any
     * deletion has finished. An existing file is removed asynchronously and reported by DELETED or
     * ERROR; a file already gone is simply unmarked, with no broadcast; an empty path changes
     * nothing but still returns true.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (StorageUtils.isStorageAvailable()) {
                if (cacheMap.isDownloaded(fromUri)) {
                    final String toPath = cacheMap.getItemPath(fromUri);
                    if (toPath != null && toPath.length() > 0) {
                        if (new File(toPath).exists()) {
                            new FileDeleteTask(new FileDeleteTask.Callback() {
                                @Override
                                public final void onResult(boolean result) {
                                    // On success the item stays in the index, marked incomplete
                                    // and READY, so a later startDownload fetches it again.
                                    if (result) {
                                        cacheMap.setItemComplete(fromUri, false);
                                        cacheMap.setItemStatus(fromUri, CacheItem.CacheState.READY);
                                        Intent deleted = new Intent();
                                        deleted.setAction("com.mivorio.dev710560.app784255.AudioCache.broadcast.DELETED");
                                        deleted.addCategory(Intent.CATEGORY_DEFAULT);
                                        deleted.putExtra("com.mivorio.dev710560.app784255.extra.FROM_URI", fromUri);
                                        deleted.putExtra("com.mivorio.dev710560.app784255.extra.TO_PATH", toPath);
                                        sendBroadcast(deleted);
                                    } else {
                                        // The failure message is built from a string resource that
                                        // takes the file path as its argument.
                                        String msg = getString(R.string.unable_to_delete_file, toPath);
                                        Intent error = new Intent();
                                        error.setAction("com.mivorio.dev710560.app784255.AudioCache.broadcast.ERROR");
                                        error.addCategory(Intent.CATEGORY_DEFAULT);
                                        error.putExtra("com.mivorio.dev710560.app784255.extra.ERROR_MESSAGE", msg);
                                        error.putExtra("com.mivorio.dev710560.app784255.extra.FILE", fromUri);
                                        sendBroadcast(error);
                                    }
                                }
                            }).execute(toPath);
                        } else {
                            // The file is already gone, so only the index is brought back in line
                            // with the disk.
                            cacheMap.setItemComplete(fromUri, false);
                            cacheMap.setItemStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This and the CacheLoader methods below forward to cacheMap. When it is null, as after
     * onDestroy, reads return an empty string, false, CacheItem.empty() or NONE, and writes do
     * nothing.
     */
    @Override
    public final String getCacheDirPath() {
        if (cacheMap != null) {
            return cacheMap.getCacheDirPath();
        } else {
            return "";
        }
    }

    @Override
    public final String createItemPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.createItemPath(fromUri);
        }
        return "";
    }

    @Override
    public final boolean hasItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(fromUri);
        }
        return false;
    }

    @Override
    public final boolean isDownloaded(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(fromUri);
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final CacheItem.CacheState getItemStatus(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItemStatus(fromUri);
        }
        return CacheItem.CacheState.NONE;
    }

    @Override
    public final void setItemRankStatus(String fromUri, int rank, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setItemRankStatus(fromUri, rank, status);
        }
    }

    @Override
    public final String getItemPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItemPath(fromUri);
        }
        return "";
    }

    @Override
    public final void setItemPath(String fromUri, String path) {
        if (cacheMap != null) {
            cacheMap.setItemPath(fromUri, path);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(fromUri, status);
        }
    }

    @Override
    public final void setItemRank(String fromUri, int rank) {
        if (cacheMap != null) {
            cacheMap.setItemRank(fromUri, rank);
        }
    }

    @Override
    public final String getItemFileName(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItemFileName(fromUri);
        }
        return "";
    }

    @Override
    public final void setItemComplete(String fromUri, boolean complete) {
        if (cacheMap != null) {
            cacheMap.setItemComplete(fromUri, complete);
        }
    }

    @Override
    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The status goes out as the enum constant's name, so receivers must map the string back with
     * valueOf.
     */
    final void sendStatus(String fromUri, CacheItem.CacheState status) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev710560.app784255.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev710560.app784255.extra.STATUS", status.name());
        i.putExtra("com.mivorio.dev710560.app784255.extra.FILE", fromUri);
        sendBroadcast(i);
    }

    final void sendCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev710560.app784255.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev710560.app784255.extra.FILENAME", filename);
        sendBroadcast(i);
    }

    /**
     * A generic failure without ERROR_MESSAGE, with FILE set to an empty string.
     */
    final void sendError() {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev710560.app784255.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev710560.app784255.extra.FILE", "");
        sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        if (cacheMap == null || cacheMap == AudioCacheMap.DEFAULT) {
            cacheMap = new AudioCacheMap();
        }
        cacheMap.setListener(new Listener() {
            @Override
            public final void onStatusChanged(String fromUri, CacheItem.CacheState status) {
                sendStatus(fromUri, status);
                if (listener != null) {
                    listener.onStatusChanged(fromUri, status);
                }
            }
        });

        // Each receiver is registered only if its field is null, so a repeated onCreate does not
        // register it twice. The save and load state is reset along with registration.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev710560.app784255.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev710560.app784255.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev710560.app784255.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerLocalReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev710560.app784255.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev710560.app784255.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, filter);
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app784255.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev710560.app784255.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev710560.app784255.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * On API 33 and later, RECEIVER_NOT_EXPORTED means the receiver is not delivered broadcasts
     * from other apps; earlier versions use the two-argument registration.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.mivorio.dev710560.app784255.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.mivorio.dev710560.app784255.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.mivorio.dev710560.app784255_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals("com.mivorio.dev710560.app784255.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.mivorio.dev710560.app784255_cache.dat";
            }
            loadCache(filename);
        } else if (action.equals("com.mivorio.dev710560.app784255.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.mivorio.dev710560.app784255.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.FROM_URI");
            boolean force = intent.getBooleanExtra("com.mivorio.dev710560.app784255.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev710560.app784255.extra.AUTOPLAY", false);
            startDownload(fromUri, force, autoPlay);
        } else if (action.equals("com.mivorio.dev710560.app784255.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev710560.app784255.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        // Make sure it doesn't auto-magically get restarted
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        saveCache(loadedFile);

        if (cacheMap != null) {
            cacheMap.setListener(null);
        }
        cacheMap = null;
    }
}
