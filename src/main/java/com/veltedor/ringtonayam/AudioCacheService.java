/*
 * Keeps a URL-keyed map of audio cache items and runs downloads, deletes, saves and loads of that
 * map by starting helper services with intents. Calls come in through bound clients, the
 * AudioCacheStore methods and start commands. Results come back as broadcasts to three inner
 * receivers registered in onCreate, which update item status and rebroadcast under the AudioCache
 * action names. Saves and loads each track one in-flight file name, and replies for any other name
 * are ignored. A load asked for while another cache is loaded is queued until the loaded cache's
 * save reports back, and onDestroy saves the loaded cache last.
 */
package com.veltedor.ringtonayam;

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
 * Each AudioCacheStore method forwards to the backing map, guarded by a null check, because
 * onDestroy sets that map to null while bound clients may still call in.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Backing map. The constructor and onCreate set a fresh AudioCacheMap, a successful load
     * replaces it with the map sent back by the loader, and onDestroy clears it.
     */
    private AudioCacheStore cache;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * savingFileName names the save in flight, empty or null when there is none; saveCache will
     * not start a second save under that name, and saver replies for other names are dropped. The
     * saving flag is set and cleared alongside it.
     */
    private boolean saving;
    private String savingFileName;

    /**
     * loadedFileName is the cache file last loaded successfully; queuedFileName is a file waiting
     * for that cache to be saved first. An empty string means none in both cases.
     */
    private String loadedFileName = "", queuedFileName = "";

    private boolean loading;
    /**
     * Plays the same role for loads that savingFileName plays for saves: it blocks a repeat load
     * of the same file and filters loader replies.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Outside listener, called after each status broadcast. It is not set on the map itself, so it
     * survives the map being replaced by a load.
     */
    private AudioCacheStore.StatusListener listener;

    private final Handler handler = new Handler();

    public AudioCacheService(){
        // Gives the store a map at once; onCreate keeps it unless it is null or the
        // AudioCacheMap.EMPTY instance.
        cache = new AudioCacheMap();
    }

    @Override
    public final CacheItem getItem(String fromUrl){
        // Once the map is gone this returns CacheItem.empty() rather than null, so callers can
        // keep reading fields off the result.
        if (cache != null){
            return cache.getItem(fromUrl);
        }
        return CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        if (cache != null){
            return cache.getCacheDirectory();
        }
        return "";
    }

    @Override
    public final void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String fileName, int percent) {
        if (cache != null){
            cache.setProgress(fileName, percent);
        }
    }

    @Override
    public final void setProgressStatus(String fromUrl, int percent, CacheItem.CacheStatus status) {
        if (cache != null){
            cache.setProgressStatus(fromUrl, percent, status);
        }
    }

    @Override
    public final void setStatus(String fromUrl, CacheItem.CacheStatus status) {
        if (cache != null){
            cache.setStatus(fromUrl, status);
        }
    }

    @Override
    public final void 	setFilePath(String fromUrl, String filePath) {
        if (cache != null){
            cache.setFilePath(fromUrl, filePath);
        }
    }

    @Override
    public final void 	setDownloaded(String fromUrl, boolean downloaded) {
        if (cache != null){
            cache.setDownloaded(fromUrl, downloaded);
        }
    }

    /**
     * Returns false when there is no map, the URL is null or empty, or a download is needed while
     * CachePreferences.isEnabled() is false. It returns true both when the file is already on disk
     * and when a download was started, so true does not mean the file is present yet. For example,
     * with forceDownload false and a cached entry whose file exists, the status becomes READY,
     * ALREADY_IN_CACHE is sent and no download starts.
     */
    public final boolean download(String fromUrl, boolean forceDownload, final boolean autoplay){
        boolean result = true;
        if (cache == null || fromUrl == null || fromUrl.length() <= 0) {
            result = false;
        } else {
            boolean download = true;
            if (!forceDownload && cache.isCached(fromUrl)) { // check if the file is already in the cache before attempting to download it
                String filePath = cache.getFilePath(fromUrl);
                // The map can still say cached after the file was removed from disk. Only a file
                // that really exists skips the download; otherwise control falls through and the
                // file is fetched again.
                if (new File(filePath).exists()){
                    cache.setStatus(fromUrl, CacheItem.CacheStatus.READY);
                    final Intent intent = new Intent();
                    intent.setAction("com.veltedor.ringtonayam.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.veltedor.ringtonayam.extra.FROM_URI", fromUrl);
                    intent.putExtra("com.veltedor.ringtonayam.extra.TO_PATH", filePath);
                    intent.putExtra("com.veltedor.ringtonayam.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    download = false;
                }
            }
            if (download) {
                if (CachePreferences.isEnabled()) {
                    // QUEUED is set before the downloader starts. cancelDownload ignores QUEUED
                    // items, so a download can only be cancelled after the downloader reports
                    // DOWNLOADING.
                    cache.setStatus(fromUrl, CacheItem.CacheStatus.QUEUED);
                    // Creates the cache directory and any missing parents before a path inside it
                    // is handed out; the return value is not checked, and an existing directory is
                    // fine.
                    new File(cache.getCacheDirectory()).mkdirs();
                    String toFile = cache.generateFilePath(fromUrl);
                    // The new path is stored on the item and then read back for TO_PATH, so the
                    // file the downloader writes is the one the map records.
                    cache.setFilePath(fromUrl, toFile);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.veltedor.ringtonayam.extra.FROM_URI", fromUrl);
                    intent.putExtra("com.veltedor.ringtonayam.extra.TO_PATH", cache.getFilePath(fromUrl));
                    intent.putExtra("com.veltedor.ringtonayam.extra.ACCEPT_HEADER", "audio/*");
                    // AUTOPLAY travels through the downloader and comes back on its DOWNLOADED
                    // broadcast, where FileDownloaderReceiver copies it onto the AudioCache
                    // DOWNLOADED broadcast.
                    intent.putExtra("com.veltedor.ringtonayam.extra.AUTOPLAY", autoplay);
                    intent.putExtra("com.veltedor.ringtonayam.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.veltedor.ringtonayam.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(intent);
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Generic error with an empty FILE and no ERROR_MESSAGE. It is used for saver and loader
     * errors and for downloader errors that carry no message.
     */
    final void broadcastError(){
        final Intent intent = new Intent();
        intent.setAction("com.veltedor.ringtonayam.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veltedor.ringtonayam.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastStatus(String fromUrl, CacheItem.CacheStatus status) {
        final Intent intent = new Intent();
        intent.setAction("com.veltedor.ringtonayam.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum constant name, so the extra is a plain string.
        intent.putExtra("com.veltedor.ringtonayam.extra.STATUS", status.name());
        intent.putExtra("com.veltedor.ringtonayam.extra.FILE", fromUrl);
        sendBroadcast(intent);
    }

    @Override
    public final boolean contains(String fromUrl){
        return cache != null && cache.contains(fromUrl);
    }

    @Override
    public final boolean isCached(String fromUrl){
        return cache != null && cache.isCached(fromUrl);
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String fromUrl){
        if (cache != null){
            return cache.getStatus(fromUrl);
        }
        return CacheItem.CacheStatus.NONE;
    }

    @Override
    public final String getFilePath(String fromUrl){
        if (cache != null){
            return cache.getFilePath(fromUrl);
        }
        return "";
    }

    @Override
    public final String getDisplayName(String fromUrl){
        if (cache != null){
            return cache.getDisplayName(fromUrl);
        }
        return "";
    }

    @Override
    public final String generateFilePath(String fromUrl){
        if (cache != null){
            return cache.generateFilePath(fromUrl);
        }
        return "";
    }

    private void saveCache(String filename) {
        // Skips null or empty names, a cleared map, and a name equal to the save in flight. A
        // different name starts another save and replaces savingFileName, so only the latest
        // save's reply is acted on. Example: while "a.dat" is saving, saveCache("a.dat") does
        // nothing, and saveCache("b.dat") starts a second save after which a SAVED reply for
        // "a.dat" is ignored.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)){
            Intent loadIntent = new Intent(this, AudioCacheSaver.class);
            // The whole map travels as a parcelable extra. The cast holds because every value this
            // class assigns to cache is an AudioCacheMap, and null has been excluded above.
            loadIntent.putExtra("com.veltedor.ringtonayam.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            loadIntent.putExtra("com.veltedor.ringtonayam.extra.FILENAME", filename);
            saving = true;
            savingFileName = filename;
            startService(loadIntent);
        }
    }

    final void loadCache(String filename) {
        // Unlike queueLoad, this does not save the loaded cache first; when LOADED arrives, the
        // current map is replaced outright.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFileName)){
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.veltedor.ringtonayam.extra.FILENAME", filename);
            loading = true;
            loadingFileName = filename;
            startService(loadIntent);
            // A queued file that is now loading is no longer waiting, so the queue is cleared.
            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Load the given cache. Also determines if the requested cache should be queued for loading until after the currently loaded cache is saved
     */
    public final void queueLoad(String filename){
        // filename must not be null, since its length is read first. Trace: with nothing loaded,
        // the file loads at once. With "a.dat" loaded, queueLoad("b.dat") queues "b.dat" and saves
        // "a.dat", and the saver receiver loads "b.dat" when that save reports back. Asking again
        // for "a.dat" only drops any queued name. If "a.dat" is already saving, saveCache does
        // nothing, but the queued name still loads when that save's reply arrives.
        if (filename.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0){
                loadCache(filename);
            } else if (!filename.equals(loadedFileName)){
                queuedFileName = filename;
                saveCache(loadedFileName);
            } else {
                queuedFileName = "";
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again.
        return true; // indicate that onRebind should be called for future service clients
    }

    final void broadcastCancelled(String filename){
        final Intent intent = new Intent();
        intent.setAction("com.veltedor.ringtonayam.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veltedor.ringtonayam.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    public final void cancelDownload(String fromUrl) {
        // Only an item in DOWNLOADING gets a cancel request; QUEUED and any other status are left
        // alone. The item turns CANCELLED only when the downloader's CANCELLED broadcast arrives.
        if (cache != null && fromUrl != null && fromUrl.length() > 0) {
            final CacheItem.CacheStatus status = cache.getStatus(fromUrl);
            if (status != CacheItem.CacheStatus.QUEUED) {
                if (status == CacheItem.CacheStatus.DOWNLOADING) {
                    Intent intent = new Intent("com.veltedor.ringtonayam.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.veltedor.ringtonayam.extra.FROM_URI", fromUrl);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns false for no map, a null or empty URL, caching disabled, or an item not cached. It
     * returns true otherwise, even when the stored path is empty and nothing is done. When the
     * file exists, deletion runs through FileDeleteTask and its outcome arrives later as a DELETED
     * or ERROR broadcast, so true only means the request was accepted.
     */
    public final boolean deleteCachedFile(final String fromUrl){
        boolean result = true;
        if (cache == null || fromUrl == null || fromUrl.length() <= 0) {
            result = false;
        } else {
            if (CachePreferences.isEnabled() && cache.isCached(fromUrl)){
                final String filePath = cache.getFilePath(fromUrl);
                if (filePath != null && filePath.length() > 0){
                    if (new File(filePath).exists()) {
                        // fromUrl and filePath are captured final so the callback can report
                        // exactly which item and path it concerned.
                        final FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean success) {
                                if (success){
                                    // The item stays in the map but is marked not downloaded and
                                    // READY, so a later download with forceDownload false sees the
                                    // missing file and fetches it again.
                                    cache.setDownloaded(fromUrl, false);
                                    cache.setStatus(fromUrl, CacheItem.CacheStatus.READY);
                                    final Intent intent = new Intent();
                                    intent.setAction("com.veltedor.ringtonayam.AudioCache.broadcast.DELETED");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("com.veltedor.ringtonayam.extra.FROM_URI", fromUrl);
                                    intent.putExtra("com.veltedor.ringtonayam.extra.TO_PATH", filePath);
                                    sendBroadcast(intent);
                                } else {
                                    // The message is built from a string resource with the path
                                    // filled in, and goes out in the same ERROR shape that
                                    // downloader errors with a message use.
                                    String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                                    final Intent intent = new Intent();
                                    intent.setAction("com.veltedor.ringtonayam.AudioCache.broadcast.ERROR");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("com.veltedor.ringtonayam.extra.ERROR_MESSAGE", errorMessage);
                                    intent.putExtra("com.veltedor.ringtonayam.extra.FILE", fromUrl);
                                    sendBroadcast(intent);
                                }
                            }
                        };
                        // delete the file
                        FileDeleteTask deleteTask = new FileDeleteTask(callback);
                        deleteTask.execute(filePath);
                    } else {
                        // fix the cache in memory
                        cache.setDownloaded(fromUrl, false);
                        cache.setStatus(fromUrl, CacheItem.CacheStatus.READY);
                    }
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Turns downloader broadcasts into map updates and AudioCache broadcasts. URLs the map does
     * not contain are ignored, so downloads started elsewhere do not add items here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.veltedor.ringtonayam.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUrl = intent.getStringExtra("com.veltedor.ringtonayam.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && cache.contains(fromUrl))
                {
                    String toPath = intent.getStringExtra("com.veltedor.ringtonayam.extra.TO_PATH");
                    cache.setStatus(fromUrl, CacheItem.CacheStatus.DOWNLOADING);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.veltedor.ringtonayam.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.veltedor.ringtonayam.extra.FROM_URI", fromUrl);
                    broadcastIntent.putExtra("com.veltedor.ringtonayam.extra.TO_PATH", toPath);
                    sendBroadcast(broadcastIntent);
                }
            }
            // This is a fresh if rather than else if, but an action matches at most one of these
            // strings, so only one branch runs.
            if ("com.veltedor.ringtonayam.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUrl = intent.getStringExtra("com.veltedor.ringtonayam.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && cache.contains(fromUrl))
                {
                    String toPath = intent.getStringExtra("com.veltedor.ringtonayam.extra.TO_PATH");
                    // The downloaded flag is set before the status, so anything that reacts to the
                    // DOWNLOADED status change already finds the item marked as downloaded.
                    cache.setDownloaded(fromUrl, true);
                    cache.setStatus(fromUrl, CacheItem.CacheStatus.DOWNLOADED);
                    final boolean autoplay = intent.getBooleanExtra("com.veltedor.ringtonayam.extra.AUTOPLAY", false);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.veltedor.ringtonayam.AudioCache.broadcast.DOWNLOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.veltedor.ringtonayam.extra.FROM_URI", fromUrl);
                    broadcastIntent.putExtra("com.veltedor.ringtonayam.extra.TO_PATH", toPath);
                    broadcastIntent.putExtra("com.veltedor.ringtonayam.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcastIntent);
                }
            }
            else if ("com.veltedor.ringtonayam.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUrl = intent.getStringExtra("com.veltedor.ringtonayam.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && cache.contains(fromUrl))
                {
                    // Only the status changes here; no AudioCache broadcast for cancelled
                    // downloads is sent from this branch.
                    cache.setStatus(fromUrl, CacheItem.CacheStatus.CANCELLED);
                }
            }
            else if ("com.veltedor.ringtonayam.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUrl = intent.getStringExtra("com.veltedor.ringtonayam.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && cache.contains(fromUrl))
                {
                    cache.setStatus(fromUrl, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.veltedor.ringtonayam.extra.ERROR_MESSAGE");
                    // A non-empty error message is relayed with the URL in FILE, as a failed
                    // delete is. Without one, the generic error is sent, and its FILE is empty.
                    if (errorMessage != null && errorMessage.length() > 0){
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.veltedor.ringtonayam.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.veltedor.ringtonayam.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.veltedor.ringtonayam.extra.FILE", fromUrl);
                        sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Whatever the outcome of the save in flight (saved, cancelled or error), this rebroadcasts
     * it, clears the save state, and then starts any queued load. A failed save therefore still
     * lets the queued cache replace the map.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.veltedor.ringtonayam.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.veltedor.ringtonayam.extra.FILENAME");
                // Replies for any other file are dropped, including those from an earlier save
                // that a newer saveCache call superseded.
                if (filename != null && filename.equals(savingFileName)) {
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.veltedor.ringtonayam.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.veltedor.ringtonayam.extra.FILENAME", filename);
                    sendBroadcast(savedIntent);
                    saving = false;
                    savingFileName = "";

                    // load the queued cache file, if there is one.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        // loadCache clears the queue only when it actually starts a load; clearing
                        // here also drops a queued name that loadCache skipped because that file
                        // is already loading.
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.veltedor.ringtonayam.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.veltedor.ringtonayam.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFileName = "";

                    // load the queued cache file, if there is one.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.veltedor.ringtonayam.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.veltedor.ringtonayam.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";

                    // load the queued cache file, if there is one.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Applies loader replies that match the load in flight. A cancel or error leaves
     * loadedFileName and the current map as they were.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.veltedor.ringtonayam.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.veltedor.ringtonayam.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    loadedFileName = filename;
                    // The whole map is swapped for the one the loader sent back; loadedFileName
                    // now names the file this map came from, so a later queueLoad saves it under
                    // that name.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.veltedor.ringtonayam.extra.AUDIO_CACHE");
                    // The queued cache has just been loaded, so nothing is queued anymore
                    if (filename.equals(queuedFileName)) {
                        queuedFileName = "";
                    }

                    // The relay set in onCreate belongs to the old map, so it is attached again to
                    // the new one. Without it, status changes on the loaded map would reach
                    // neither STATUS_CHANGE broadcasts nor the outside listener.
                    cache.setListener(new AudioCacheStore.StatusListener() {
                        @Override
                        public final void onStatusChanged(String fromUrl, CacheItem.CacheStatus status) {
                            broadcastStatus(fromUrl, status);
                            if (listener != null){
                                listener.onStatusChanged(fromUrl, status);
                            }
                        }
                    });
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.veltedor.ringtonayam.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.veltedor.ringtonayam.extra.FILENAME", filename);
                    sendBroadcast(loadedIntent);
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.veltedor.ringtonayam.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.veltedor.ringtonayam.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.veltedor.ringtonayam.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.veltedor.ringtonayam.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    @Override
    public void onCreate() {
        // Adjust instantiation of the audio cache, as necessary
        if (cache == null || cache == AudioCacheMap.EMPTY){
            cache = new AudioCacheMap();
        }

        // Subscribe to status changed events that are bubbled up by the AudioCache
        cache.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(String fromUrl, CacheItem.CacheStatus status) {
                broadcastStatus(fromUrl, status);
                if (listener != null){
                    listener.onStatusChanged(fromUrl, status);
                }
            }
        });

        // Each receiver is registered only while its field is null, and onDestroy nulls the fields
        // again, so a repeated onCreate does not register twice.
        if (downloaderReceiver == null){
            IntentFilter filter = new IntentFilter("com.veltedor.ringtonayam.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.veltedor.ringtonayam.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.veltedor.ringtonayam.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.veltedor.ringtonayam.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null){
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null){
            IntentFilter filter = new IntentFilter("com.veltedor.ringtonayam.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.veltedor.ringtonayam.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.veltedor.ringtonayam.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null){
                registerAppReceiver(saverReceiver, filter);
                // The in-flight names are reset alongside registration, since no reply sent before
                // it could have been received.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null){
            IntentFilter filter = new IntentFilter("com.veltedor.ringtonayam.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.veltedor.ringtonayam.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.veltedor.ringtonayam.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null){
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From Android 13 on, the receiver is registered with the not-exported flag so broadcasts from
     * other apps are not delivered to it; older versions take the two-argument form, which has no
     * such flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            super.registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must not be null, because the action is compared with equals
        // directly.
        final String action = intent.getAction();

        if (action.equals("com.veltedor.ringtonayam.AudioCache.action.START")){
            // nothing to do
        } else if (action.equals("com.veltedor.ringtonayam.AudioCache.action.SAVE_CACHE")){
            String filename = intent.getStringExtra("com.veltedor.ringtonayam.extra.FILENAME");
            // If an object was NOT provided or the filename is empty, use a default
            if (filename == null || filename.length() == 0){
                filename = "com.veltedor.ringtonayam_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals("com.veltedor.ringtonayam.AudioCache.action.LOAD_CACHE")){
            String filename = intent.getStringExtra("com.veltedor.ringtonayam.extra.FILENAME");
            // If an object was NOT provided or the filename is empty, use a default
            if (filename == null || filename.length() == 0){
                filename = "com.veltedor.ringtonayam_cache.dat";
            }
            loadCache(filename);
        } else if (action.equals("com.veltedor.ringtonayam.AudioCache.action.SET_ITEM")){
            // nothing to do
        } else if (action.equals("com.veltedor.ringtonayam.AudioCache.action.DOWNLOAD")){
            // The OVERWRITE extra becomes forceDownload, which makes download skip the
            // already-cached check.
            download(intent.getStringExtra("com.veltedor.ringtonayam.extra.FROM_URI"),
                    intent.getBooleanExtra("com.veltedor.ringtonayam.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.veltedor.ringtonayam.extra.AUTOPLAY", false));
        } else if (action.equals("com.veltedor.ringtonayam.AudioCache.action.DELETE")){
            deleteCachedFile(intent.getStringExtra("com.veltedor.ringtonayam.extra.FROM_URI"));
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless new start commands are pending.
        return START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered first and the in-flight names are cleared, so an unfinished save
     * of the loaded file does not block the final save below. That save's reply arrives after the
     * saver receiver is gone and is not handled here.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null){
            super.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null){
            super.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null){
            super.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // save the currently loaded cache before shutting down
        saveCache(loadedFileName);

        if (cache != null){
            // Detaching the relay stops the map from calling back into this destroyed service.
            cache.setListener(null);
        }
        cache = null;
    }
}
