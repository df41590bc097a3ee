/*
 * Runs playlist work on the service's background worker thread: loading a playlist file, expanding
 * the current playlist with tracks taken from string-array resources, and saving it. Requests
 * arrive as Intents that onHandleIntent handles one at a time, reporting results and failures
 * through broadcasts that carry the filename or playlist id. Each step is also written as a status
 * name to private shared preferences, so the static isLoading, isSaving and isExpanding checks can
 * read it from any context. The current playlist sits in a static field: a load sets it, an expand
 * reads and replaces it, and a save writes it out. A cancel request is acted on in onStartCommand
 * as soon as it is delivered, where it flags the running loader or expander and stops the service.
 */
package com.veltedor.ringtonayam;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio245036_PlaylistManager extends IntentService {
    static final String ACTION_EXPAND="com.veltedor.ringtonayam.Audio245036.PlaylistManager.action.EXPAND";
    static final String ACTION_LOAD="com.veltedor.ringtonayam.Audio245036.PlaylistManager.action.LOAD";
    static final String ACTION_CANCEL="com.veltedor.ringtonayam.Audio245036.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_NAMESPACE="com.veltedor.ringtonayam.Audio245036.PlaylistManager.";
    static final String BROADCAST_PLAYLIST_EXPANDED=BROADCAST_NAMESPACE+"broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED=BROADCAST_NAMESPACE+"broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED=BROADCAST_NAMESPACE+"broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED=BROADCAST_NAMESPACE+"broadcast.PLAYLIST_SAVED";
    /**
     * Unlike the other three actions, the save action is built on the broadcast namespace, so
     * callers must use this constant rather than retyping a similar-looking string.
     */
    static final String ACTION_SAVE=BROADCAST_NAMESPACE+"action.SAVE";

    private static final String STATUS_BROADCAST_NAMESPACE=BROADCAST_NAMESPACE+"broadcast.";
    private static final String STATUS_ERROR_EVENT=STATUS_BROADCAST_NAMESPACE+"ERROR";

    /**
     * The broadcast namespace with its trailing dot removed; it names the preferences file that
     * setStatus writes and getSavedStatus reads.
     */
    static final String PREFS_FILE_NAME=BROADCAST_NAMESPACE.substring(0, BROADCAST_NAMESPACE.length()-1);
    static final String PREFS_KEY_STATUS="STATUS";

    private static final String EXTRA_NAMESPACE="com.veltedor.ringtonayam.PlaylistManager";
    static final String EXTRA_FILENAME=EXTRA_NAMESPACE+".extra.FILENAME";
    static final String EXTRA_FILES_RES_ID=EXTRA_NAMESPACE+".extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID=EXTRA_NAMESPACE+".extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID=EXTRA_NAMESPACE+".extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID=EXTRA_NAMESPACE+".extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING=EXTRA_NAMESPACE+".extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS=EXTRA_NAMESPACE+".extra.STATUS";

    static final String EXTRA_MAX_AGE_MILLISECS=EXTRA_NAMESPACE+".extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID=EXTRA_NAMESPACE+".extra.PLAYLIST_ID";

    /**
     * Static, so it outlives a single service instance between requests; only a successful load or
     * expand, or setCurrentPlaylist, replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are written on the worker thread in onHandleIntent and read on the main thread
     * in onStartCommand and onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Set only by a cancel request and never cleared in this class, so it stays true for the rest
     * of this instance's life.
     */
    private volatile boolean cancelRequested;

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * Returns null on cancellation, failure, a stale file or a read error; all but cancellation set
     * a status here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
        Playlist result=null;
        storage=new Playlist.PlaylistLoader();
        if (storage==null)
            return null;
        try{
            // The time is taken before load runs, so time spent reading does not count toward the
            // file's age.
            long timestamp=System.currentTimeMillis();
            storage.load(this, filename);
            // A failed load records ERROR_LOADING, but a cancelled one returns null with no status
            // change, leaving the caller to detect cancellation itself.
            if (storage.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (storage.isCancelled() || storage.hasFailed())
                return null;
            // A max age of zero or less disables the check. For example, with 86,400,000 ms
            // allowed and a file stamped 90,000,000 ms ago, the result is STALE. A negative age,
            // from a stamp later than now, is also STALE.
            if (maxAgeMillisecs >0) {
                long age=timestamp-storage.timestamp;
                if (age<0 || age>maxAgeMillisecs){
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            result=storage.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }


    /**
     * Yields UNKNOWN when nothing has been stored yet; a stored string must be a PlaylistStatus
     * constant name, or valueOf throws.
     */
    static PlaylistStatus getSavedStatus(ContextWrapper context) {
        PlaylistStatus result=PlaylistStatus.UNKNOWN;
        SharedPreferences sp=context.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if (sp==null)
            return result;
        if (sp.contains(PREFS_KEY_STATUS)){
            result=PlaylistStatus.valueOf(sp.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }



    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist=playlist;
    }

    public Audio245036_PlaylistManager() {
        super("Audio245036_PlaylistManager");
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING through the
        // error broadcast, without touching storage.
        if (playlist==null || filename==null || "".equals(filename)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        storage=new Playlist.PlaylistLoader(playlist);
        if (storage==null)
            return;
        try {
            storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent result=new Intent();
            result.setAction(BROADCAST_PLAYLIST_SAVED);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_FILENAME, filename);

            sendBroadcast(result);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory status used by the broadcasts and also persists it with a synchronous
     * commit, so a getSavedStatus call made right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus value) {
        status=value;
        SharedPreferences sp=getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if (sp==null)
            return;
        SharedPreferences.Editor spEditor=sp.edit();
        if (spEditor==null)
            return;
        spEditor.putString(PREFS_KEY_STATUS, value.name());
        spEditor.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorBroadcastIntent=new Intent();
        errorBroadcastIntent.setAction(STATUS_ERROR_EVENT);
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was last set, so callers must call setStatus with the specific
        // failure before broadcasting.
        errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null)
            errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId!=null)
            errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(errorBroadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getSavedStatus(context)==PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus savedStatus = getSavedStatus(context);
        // EXPANDING counts as loading here, and also as saving in isSaving below.
        return savedStatus==PlaylistStatus.LOADING || savedStatus==PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context){
        PlaylistStatus savedStatus=getSavedStatus(context);
        return savedStatus==PlaylistStatus.SAVING || savedStatus==PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate(){
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked cancelled unless a save is in
        // progress, so destroying the service does not stop a save partway.
        if (status!=PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending()))
            storage.state = Playlist.PlaylistLoader.State.CANCELLED;
        if (expander!=null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent!=null){
            final String action=intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default max age is 24*60*60*1000 = 86,400,000 ms, one day.
                long maxAgeMillisecs=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                if (filename==null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist result = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is tested before the result, because a cancelled load also
                    // returns null and would otherwise be reported as NOT_LOADED.
                    if (cancelRequested || (storage!=null && storage.isCancelled()) || (expander!=null && expander.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        if (result != null) {
                            Intent resultBroadcastIntent = new Intent();
                            resultBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            resultBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(resultBroadcastIntent);
                        }
                    } else {
                        // Reached when loadPlaylist failed without cancelling; the status it set,
                        // such as STALE or NOT_FOUND, travels in the extra.
                        Intent resultBroadcastIntent=new Intent();
                        resultBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        resultBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(resultBroadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist=null;
                boolean saveAfterExpanding=false;

                Playlist startingPlaylist=currentPlaylist;
                if (startingPlaylist!=null) {
                    String playlistId = startingPlaylist.id;
                    // All four array resource ids must be supplied; an absent extra reads as 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename=intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is skipped only for an empty filename; a null filename still allows
                    // it, and savePlaylist then reports ERROR_SAVING.
                    if(!"".equals(filename))
                        saveAfterExpanding=intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Cancellation is checked once before building and again after it, because
                    // onStartCommand or onDestroy can cancel the expander while addTracks runs.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, startingPlaylist.id);
                        return;
                    } else if (startingPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before building, so a cancel
                            // arriving on the main thread can reach it. The metadata fields copied
                            // below carry the starting playlist's details into the expanded one.
                            expander = new Playlist.PlaylistExpander(startingPlaylist.id, startingPlaylist.title);
                            if (expander != null) {
                                String[] filePaths = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypeStr = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.creator = startingPlaylist.creator;
                                currentExpander.annotation = startingPlaylist.annotation;
                                currentExpander.info = startingPlaylist.info;
                                currentExpander.image = startingPlaylist.image;
                                currentExpander.shuffleMode = startingPlaylist.shuffleMode;
                                expandedPlaylist = currentExpander.addTracks(filePaths, titles, descriptions, trackTypeStr)
                                        .build();
                            }
                        }
                    }

                    if(expander!=null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist!=null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent resultBroadcastIntent = new Intent();
                            resultBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before the optional save, so a
                            // later save request writes it too.
                            currentPlaylist = expandedPlaylist;
                            resultBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(resultBroadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else{
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist exists, so the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds at this moment; if nothing has been loaded
                // or expanded yet, this reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)){
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null){
            String action=intent.getAction();
            if (ACTION_CANCEL.equals(action)){
                cancelRequested=true;
                if (storage!=null){
                    // The loader state is set directly, and the expander has its own cancel
                    // method; both are checked by the load and expand paths after they return.
                    storage.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander!=null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // A cancel Intent is also passed on here, so it is queued and later reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
