/*
 * Runs playlist load, expand and save jobs one at a time on a worker thread, each started by an
 * intent action and reported back by broadcast. Each job writes a PlaylistStatus both to a field
 * and to a private preferences file, so the static helpers can tell other components what the
 * service is doing. Load reads a saved playlist through a PlaylistLoader and rejects it when too
 * old. Expand builds a new playlist from the current one plus four string-array resources, and
 * save writes the current playlist through a loader. The last loaded or expanded playlist sits in
 * a static field shared with callers, and cancel requests are caught in onStartCommand before they
 * reach the queue.
 */
package com.veltedor.ringtonayam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio244981_PlaylistManager extends IntentService {

    /**
     * The name passed to IntentService becomes the name of its worker thread.
     */
    public Audio244981_PlaylistManager() {
        super(Audio244981_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called after stopSelf from a cancel request, or when the queue is empty. Any loader or
     * expander still working is cancelled here so that it does not outlive the service.
     */
    @Override
    public void onDestroy() {
        /*
        While saving, the loader is left alone so that the save can finish.
        */
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
            && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            // The loader has no cancel method here; setting its state field is what makes
            // isCancelled report true.
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning()
                || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, so load, expand and save never overlap
     * within this instance. A null intent is ignored.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;
                // LOADING is written before the filename check, so readers see the service busy
                // even when the request fails at once.
                writeStatus(PlaylistStatus.LOADING);
                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is one day (86,400,000 ms). A value of zero or less
                // turns the age check in loadPlaylist off.
                final long maxAge = intent.getLongExtra
                    (EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // The error broadcast carries status ERROR_LOADING, and it has no filename extra
                // when the filename is null.
                if ((filename == null) || ("".equals(filename))) { /* filename missing */
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // A load counts as cancelled if the flag set by onStartCommand is up, or if
                    // the loader or expander reports cancellation. A null loader or expander
                    // counts as not cancelled.
                    if (!cancelled && ((playlistLoader
                            != null ? !playlistLoader.isCancelled() : true) && ((playlistExpander
                            != null) ? !playlistExpander.isCancelled() : true))) {
                        if (playlist != null) { /* saved, not expired */
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction
                                    (BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory
                                    (Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only on a successful,
                                // uncancelled load, so a failed load leaves the previous playlist
                                // in place.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else { /* null means error, not found, stale or cancelled */
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction
                                (BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory
                                (Intent.CATEGORY_DEFAULT);
                            // Carries the reason that loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS,
                                    status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else { /* cancelled */
                        // Overwrites whatever status loadPlaylist left, so receivers see
                        // CANCELLED_LOADING rather than STALE or FRESH.
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                boolean saveAfterExpanding = false;
                writeStatus(PlaylistStatus.EXPANDING);
                // The shared field is read once, so the template stays the same for the whole
                // build even if setCurrentPlaylist runs meanwhile.
                final Playlist currentPl = currentPlaylist;
                if (currentPl != null) {
                    final String templateId = currentPl.id;
                    // These four ids name string-array resources that are read below and passed
                    // side by side to addTracks.
                    final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still sets the flag, because only the empty string is
                    // excluded. savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra
                            (EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist playlist = null;
                    // A cancel that arrived before expansion began ends the job here, and no
                    // expander is created.
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPl.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        // If resources are missing, playlist stays null and the job ends as
                        // ERROR_EXPANDING.
                        if (resources != null) {
                            // Stored in the field, not a local, so onStartCommand and onDestroy
                            // can cancel it while addTracks is still running.
                            playlistExpander = new Playlist.PlaylistExpander(currentPl.id,
                                currentPl.title);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander expander = playlistExpander;
                                // the expanded playlist keeps the template's attributes
                                expander.creator = currentPl.creator;
                                expander.info = currentPl.info;
                                expander.annotation = currentPl.annotation;
                                expander.image = currentPl.image;
                                expander.shuffleMode = currentPl.shuffleMode;
                                playlist = expander.addTracks
                                    (files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before success, so a playlist that was built but
                    // then cancelled is discarded and the shared playlist is left as it was. The
                    // error broadcast names the template's id.
                    if (playlistExpander != null
                        && playlistExpander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templateId);
                    } else if (playlist != null) {
                        writeStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction
                                (BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory
                                (Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes the current one, so a later save
                            // request writes it.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast, so the status then moves
                        // from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, templateId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // has neither a filename nor an id.
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                writeStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this intent is handled. If that is null,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra
                    (EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier intent is still in onHandleIntent. The flag stays set for the rest of this
     * instance's life, so later load and expand intents handled by it report cancellation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued by the superclass, where onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the status from preferences rather than the field, so any component holding a
     * ContextWrapper can ask without reaching the service.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING) ? true : false;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.LOADING)
            || (status == PlaylistStatus.EXPANDING)) ? true : false;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.SAVING)
            || (status == PlaylistStatus.EXPANDING)) ? true : false;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable or cancelled, and leaves the
     * reason in status for the caller's broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the time the load itself takes does not
                // count toward the playlist's age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A loader that was cancelled without failing writes no status here.
                // onHandleIntent then sees isCancelled and writes CANCELLED_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // For example, with a limit of 86,400,000 ms and a timestamp 90,000,000 ms
                    // before now, the age exceeds the limit and the result is STALE. A timestamp
                    // in the future gives a negative age, which is also treated as stale.
                    final long age = now - playlistLoader.timestamp;
                    if ((maxAgeMillis > 0)
                            && ((age < 0) || (age > maxAgeMillis))) { /* stale */
                        writeStatus(PlaylistStatus.STALE);
                    } else { /* fresh: not stale */
                        playlist = playlistLoader.readPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistLoader.hasFailed()) { /* failed without throwing */
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException fnf) {
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or an empty filename with ERROR_SAVING. Otherwise it writes through
     * a loader built around the playlist and broadcasts SAVED or an error.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist == null) || (filename == null)
            || ("".equals(filename))) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            writeStatus(PlaylistStatus.SAVING);
            // Kept in the field so onDestroy can see it. onDestroy leaves it running while the
            // status is SAVING.
            playlistLoader =
                new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    writeStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                } catch (final IOException ex) {
                    ex.printStackTrace();
                    writeStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The reason sent is the current status field, so callers must call writeStatus before this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * commit writes to disk before it returns, so a readStatus call that comes after this sees the
     * new value.
     */
    private void writeStatus(PlaylistStatus status) {
        // Keep the current status in memory
        this.status = status;
        // Also save it in the preferences file so that other components can query it
        final SharedPreferences settings = getSharedPreferences
            (PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws if the stored text is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Read the status saved in the preferences file
        final SharedPreferences settings = cw.getSharedPreferences
            (PREFS_NAME, Context.MODE_PRIVATE);
        if ((settings != null) && settings.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf
                (settings.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Shared with callers in the same process. It holds the last playlist that was loaded or
     * expanded successfully, or one set through setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /*package*/ static final String BROADCAST_ERROR =
        "com.veltedor.ringtonayam.Audio244981.PlaylistManager.broadcast.ERROR";

    /*package*/ static final String BROADCAST_PLAYLIST_LOADED =
        "com.veltedor.ringtonayam.Audio244981.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /*package*/ static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.veltedor.ringtonayam.Audio244981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /*package*/ static final String BROADCAST_PLAYLIST_SAVED =
        "com.veltedor.ringtonayam.Audio244981.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /*package*/ static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.veltedor.ringtonayam.Audio244981.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /*package*/ static final String ACTION_LOAD =
        "com.veltedor.ringtonayam.Audio244981.PlaylistManager.action.LOAD";

    /*package*/ static final String ACTION_SAVE =
        "com.veltedor.ringtonayam.Audio244981.PlaylistManager.action.SAVE";

    /*package*/ static final String ACTION_EXPAND =
        "com.veltedor.ringtonayam.Audio244981.PlaylistManager.action.EXPAND";

    /*package*/ static final String ACTION_CANCEL =
        "com.veltedor.ringtonayam.Audio244981.PlaylistManager.action.CANCEL";

    /**
     * Prefix for the extra keys below, which use a different prefix from the actions and
     * broadcasts.
     */
    private static final String BASE = "com.veltedor.ringtonayam.PlaylistManager";

    /*package*/ static final String EXTRA_FILENAME = BASE + ".extra.FILENAME";

    /*package*/ static final String EXTRA_PLAYLIST_ID = BASE + ".extra.PLAYLIST_ID";

    /*package*/ static final String EXTRA_FILES_RES_ID =
        BASE + ".extra.FILES_RES_ID";

    /*package*/ static final String EXTRA_TITLES_RES_ID =
        BASE + ".extra.TITLES_RES_ID";

    /*package*/ static final String EXTRA_DESCRIPTIONS_RES_ID =
        BASE + ".extra.DESCRIPTIONS_RES_ID";

    /*package*/ static final String EXTRA_TRACK_TYPES_RES_ID =
        BASE + ".extra.TRACK_TYPES_RES_ID";

    /*package*/ static final String EXTRA_MAX_AGE_MILLISECS =
        BASE + ".extra.MAX_AGE_MILLISECS";

    /*package*/ static final String EXTRA_SAVE_AFTER_EXPANDING =
        BASE + ".extra.SAVE_AFTER_EXPANDING";

    /*package*/ static final String EXTRA_STATUS =
        BASE + ".extra.STATUS";

    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * The same preferences file is used by writeStatus and by the static readers.
     */
    private static final String PREFS_NAME =
        "com.veltedor.ringtonayam.Audio244981.PlaylistManager";

    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Volatile because it is assigned on the worker thread but read and cancelled from
     * onStartCommand and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Mirrors the value last stored in preferences, and supplies the reason that broadcastError
     * and the not-loaded broadcast send.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives this service instance, which stops once its queue is empty.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by a cancel request in onStartCommand, and read by the load and expand paths on the
     * worker thread.
     */
    private volatile boolean cancelled;
}
