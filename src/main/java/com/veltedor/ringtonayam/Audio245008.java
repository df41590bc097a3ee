/*
 * Shows one playlist of audio tracks in a list with transport controls and drives a bound playback
 * service and a bound cache service from it. onStart binds both services and registers receivers
 * for player state, ringtone-setting and playlist-manager broadcasts, and onStop saves the
 * playlist, cancels the cache sync task, unbinds and unregisters them again. The playlist is
 * either built at once from resource arrays or loaded and expanded by a separate playlist manager
 * service, whose broadcasts replace `playlist` and hand it to the player through
 * syncServicePlaylist. A per-track context menu sets a track as ringtone, notification or alarm
 * sound after write-settings and storage permissions, shares it, or opens a track info dialog that
 * background lookup tasks fill. Shuffle and repeat modes live in shared preferences and are
 * mirrored onto both the activity's and the service's playlists.
 */
package com.veltedor.ringtonayam;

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
 * Serves as the click listener for every transport button and as the adapter's track-click and
 * context-menu listener; refreshTrackList passes `this` as the first three adapter arguments for
 * those roles.
 */
public class Audio245008 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

    /**
     * Managed-dialog ids: onCreateDialog builds each dialog once, and onPrepareDialog runs on
     * every showDialog, so showing the progress dialog is what starts a track info lookup.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GET_TRACK_INFO = 3;

    private final static String TRACK_ANALYTICS_CATEGORY = "Audio";

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending ringtone request.
     */
    final static private int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * These values serve both as pendingRequestType and as the runtime permission request code, so
     * onRequestPermissionsResult can map the code straight back to a RingtoneManager sound type.
     */
    final static private int PERMISSION_REQUEST_RINGTONE = 1;
    final static private int PERMISSION_REQUEST_NOTIFICATION = 2;
    final static private int PERMISSION_REQUEST_ALARM = 3;

    /**
     * Context menu group ids: onContextItemSelected switches on the group and reads the track
     * index from the item id. onTrackContextMenu in this class adds the track-info, ringtone,
     * notification, alarm and share groups; the other groups are also handled when an item with
     * them is selected.
     */
    final static int RINGTONE_GROUP = 1;
    final static int NOTIFICATION_GROUP = 2;
    final static int ALARM_GROUP = 3;
    final static int SHARE_GROUP = 4;
    final static int AUDIO_CONTEXT_MENU_TRACK_INFO_GROUP = 6;
    final static int AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP = 11;
    final static int AUDIO_CONTEXT_MENU_ADD_TO_CACHE_GROUP = 12;
    final static int AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP = 13;
    final static int AUDIO_CONTEXT_MENU_PLAY_GROUP = 14;
    final static int AUDIO_CONTEXT_MENU_RESUME_GROUP = 15;
    final static int AUDIO_CONTEXT_MENU_PAUSE_GROUP = 16;
    final static int AUDIO_CONTEXT_MENU_STOP_GROUP = 17;
    final static int AUDIO_CONTEXT_MENU_RESTART_GROUP = 18;
    final static int AUDIO_CONTEXT_MENU_REMOVE_FROM_CACHE_GROUP = 19;

    private static boolean autoPlayPending = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Set when the player connection arrives and cleared only in onDestroy; almost every player
     * call in this class is guarded by a null check on it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection's onServiceConnected until onStop unbinds; onStart binds the
     * cache service only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once when the info dialog is created; updateTrackInfoViews writes into it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Texts shown by the info dialog. They are saved in the instance state bundle and read back in
     * onCreate, so a dialog restored after recreation shows the same values and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up; set before showDialog(DIALOG_GET_TRACK_INFO) and
     * cleared when a result arrives or the progress dialog is cancelled. It is saved as a
     * parcelable so a recreated activity knows a lookup was running.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task, cancelled by the progress dialog's cancel listener and by
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch reported code -3 or -1; isNewErrorHtml then
     * makes the next info request for that URI skip the network fetch. volatile makes a write from
     * any thread visible to the others.
     */
    volatile String lastErrorHtml;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand; it
     * selects the load-or-expand path in onCreate and onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next player connection or track list refresh starts track 0; onCreate sets it
     * false.
     */
    private boolean refreshPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; startRefreshAnimation falls back to
     * progressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the options menu existed, so
     * onCreateOptionsMenu can start it later; saved in the instance state bundle.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is true for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * True while the info dialog is meant to be visible; both dialog buttons and cancel reset it,
     * and onPrepareDialog only refills the dialog while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheStore progressController;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the accent colour has not been read yet; onCreate fills it from AppHelper.
     */
    int accentColor = -1;
    /**
     * Both are -1 when no ringtone request is pending. They carry the chosen sound type and track
     * across the settings screen and the permission dialog, and each path that ends the request
     * resets them.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * applyThemeColors overwrites these before tinting controls; the initial values remain only
     * when the toolbar theme attribute resolves to 0 and no swatch colour is given.
     */
    private int controlColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * serviceBinding is set when bindService is called and serviceBound once the connection
     * arrives; onStop resets both, so onStart binds exactly once per start.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * Flipped on each blink tick; the current-time text is shown when it is true and hidden when
     * it is false.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler created with no looper argument uses the looper of the constructing thread, the
     * main thread for an activity, so posted dialog and view work runs there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object, which is unwrapped and cast
            // here; binding only to AudioService with this connection keeps the cast valid.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // A player that is already paused when the connection arrives makes the elapsed time
            // blink, the same as a Paused broadcast does.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            // Three cases: the service has no tracks, so it takes this playlist without auto-play;
            // the service's list matches, so this activity adopts the service's instance; or the
            // service holds another list, which it keeps untouched.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // Use the service playlist if the same, or set the current list to the service
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(currentPlaylist)) {
                    // Sharing the service's own instance means index and state changes made by the
                    // service show up in this activity's list and adapter without copying.
                    playlist = currentPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // A refresh that asked for playback while the service was still unbound starts
                // from the first track now.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators reflect the modes stored in preferences, not the ones held by either
            // playlist.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service object is unwrapped from the binder, as in the player connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The saved cache state is queued for loading before the sync task starts. One sync
            // task runs per connection, and onStop cancels it.
            audioCacheService.queueLoad("Audio245008_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio245008.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            progressController = null;
        }

    };

    /**
     * Each timer tick toggles the elapsed-time view between visible and invisible; the state
     * handlers stop the timer and force the view visible again whenever playback is not paused.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time, then re-posts itself after 1000 ms while the
     * service is playing, so the ticking ends by itself once playback stops; updateSeekBar starts
     * it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 is shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Sets up the controls and list, restores the track info state, then either builds the
     * playlist now from resources or asks the playlist manager to load or expand it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio245008_activity_title);

        // The controls layout is inflated from a stub; NO_ID keeps the id declared in the inflated
        // layout instead of the stub's id, which onToolbarSwatchReady relies on to find
        // R.id.music_controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause buttons are cached in fields because updatePlayPauseButtons toggles them
        // often; every other button is only wired to onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since it is used here without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppHelper.getAccentColor(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in progress or an open info dialog counts as restoring track info, which
            // forces a max age of 0 below.
            restoringTrackInfo = (pendingTrackInfoItem != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        refreshPending = false;

        // While the playlist manager is neither loading nor expanding, this activity starts the
        // work itself; otherwise it only restores flags and shows the spinner for an expansion in
        // progress.
        if (!Audio245008_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio245008_track_types,
                    R.array.Audio245008_track_files);
            if (playlistExpandable) {
                // Playlist not in memory - set flag so that Refresh action gets added.
                needRefresh = true;
                // The max age goes to the manager as MAX_AGE_MILLISECS: 0 when info is being
                // restored, otherwise 24*60*60*1000 = 86,400,000 ms.
                long maxAge;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                } else {
                    maxAge = 24 * 60 * 60 * 1000; // 24 hours
                }

                loadPlaylistWithMaxAge(maxAge);
            } else {
                // A non-expandable playlist is built directly from the four resource arrays with
                // the stored modes, so the list is shown without waiting for a broadcast.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio245008/playlist_723677_591227_245008";
                builder = builder.withResources(this,
                    R.array.Audio245008_track_files,
                    R.array.Audio245008_track_titles,
                    R.array.Audio245008_track_descriptions,
                    R.array.Audio245008_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.className = this.getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        }
        else {
            // On a fresh start the flags are derived from the resource arrays; after recreation
            // the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = (needRefresh = Playlist.isExpandable(this,
                        R.array.Audio245008_track_types,
                        R.array.Audio245008_track_files));
            }
            if (Audio245008_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys in this activity adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, contentAdLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to read colours from the toolbar theme instead of a swatch.
        applyThemeColors(-1);
    }

    /**
     * Both the OK button and cancelling the info dialog clear showingTrackInfo. Cancelling the
     * progress dialog cancels the lookup, clears the pending item and removes the dialog, so no
     * result opens the info dialog afterwards.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    // Brings the cache state of each track in line with the player state.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Assigned by the cache connection before execute; doInBackground reads this activity's
         * playlist and service fields from the worker thread.
         */
        Audio245008 activity;

        /**
         * Returns whether any cache entry changed. Without a player only stale downloaded flags
         * are reset; with a player the cache statuses are also brought in line with the track the
         * player is on.
         */
        @Override
        protected final Object doInBackground(Object... params) {
            boolean updated = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean keepFiles = CachePreferences.isKeepFilesEnabled();
                boolean autoQueue = CachePreferences.isAutoQueueEnabled();
                if (activity.audioService == null) {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                // An entry marked downloaded is reset when keeping files is off or
                                // when its file is no longer on disk.
                                if (!keepFiles || !activity.hasCachedFile(uri)) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    updated = true;
                                }
                            }
                        }
                    }
                    return new Boolean(updated);
                }
                // When the player holds another list, AudioItem.empty() is compared instead;
                // current is then only used together with matchedStream, so no track counts as
                // playing.
                boolean matchedStream = activity.playlist.matches(activity.audioService.getPlaylist());
                AudioItem currentItem = matchedStream ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    boolean current = item.isSameAs(currentItem);
                    if (activity.audioCacheService.contains(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.downloaded) {
                            if (!keepFiles || !activity.hasCachedFile(uri)) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                updated = true;
                            }
                        }
                        // status is read before any setDownloaded call on the same item, from the
                        // cache item fetched for this pass.
                        CacheItem.CacheStatus status = cacheItem.status;
                        // With auto-queue on, a queued cacheable track that is not live starts its
                        // download, using the same flags as the add-to-cache menu action.
                        if (autoQueue && (status == CacheItem.CacheStatus.QUEUED)) {
                            if (item.isCacheable() && !item.source.isLive()) {
                                activity.audioCacheService.download(item.uri, false, false);
                            }
                        } else {
                            // A track still marked playing or streaming that is not the player's
                            // current track is reset. Example: track 3 is marked PLAYING while the
                            // player is on track 5, so track 3 becomes STOPPED.
                            if (((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING))) {
                                if (!matchedStream || !current) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                    }
                    // The current track takes its status from the player: STREAMING or PLAYING
                    // while playing, PAUSED while paused; a stopped player leaves the status as it
                    // is.
                    if (matchedStream && current) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                updated = true;
                            }
                            else {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                updated = true;
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                            updated = true;
                        }
                    }
                }
                return new Boolean(updated);
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only when a status changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean wasUpdated = (Boolean)result;
            if (!isCancelled() && wasUpdated && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; PlaylistManagerReceiver
     * gets PLAYLIST_LOADED or PLAYLIST_NOT_LOADED back, the latter leading to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.veltedor.ringtonayam.Audio245008.PlaylistManager.action.LOAD", null,
                this, Audio245008_PlaylistManager.class);

        intent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME",
                "Audio245008_playlist.json");
        intent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * False without a cache service or for a null or empty URI; otherwise true only when the
     * cache's file for that URI exists on disk.
     */
    private boolean hasCachedFile(String uri) {
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Receives the live-stream metadata result, or DownloadResult.empty() when the fetch was
     * skipped. The lookup fields are cleared at once, and the dialog work is posted to the main
     * looper whatever thread calls this.
     */
    void showTrackInfoDialog(AudioItem itemGot, DownloadResult resultGot) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        final AudioItem item = itemGot;
        final DownloadResult result = resultGot;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // With no result, only the track title is shown and the status section stays
                    // hidden.
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String sep = System.getProperty("line.separator");
                        // A description from the stream follows the title after a blank line:
                        // "Title" + sep + sep + "description".
                        if (result.getDescription().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + result.getDescription();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A serverStatus of 0 counts as offline. The status text has five lines:
                        // online state, current and unique listeners, peak listeners, max
                        // listeners and bitrate.
                        boolean isOnline = result.serverStatus != 0;
                        trackInfoShoutcast = (isOnline ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + sep
                                + getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners)
                                + sep
                                + getString(R.string.metadata_peak_listeners,
                                        result.peakListeners)
                                + sep
                                + getString(R.string.metadata_max_listeners,
                                        result.maxListeners)
                                + sep
                                + getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    }
                    // Empty values hide the artist, album and year sections in
                    // updateTrackInfoViews.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewErrorHtml(item.uri);
                }

            });
        }
    }

    /**
     * Cancels any running lookup and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the request, then asks for write-settings access. OK opens the system screen for this
     * package and the answer comes back through onActivityResult; Cancel or dismissing clears the
     * stored request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.veltedor.ringtonayam"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Below API 23 write-settings access needs no runtime grant, so it counts as granted.
     */
    private boolean hasWriteSettingsPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * The same listener serves both buttons, so each handler must switch on `which` to tell OK
     * from Cancel.
     */
    private void showConfirmDialog(final String question,
                                   final DialogInterface.OnClickListener positiveHandler,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, positiveHandler)
                .setNegativeButton(android.R.string.cancel, positiveHandler)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Write-settings access is checked again on return from the system screen; if granted, the
     * stored request continues to the storage permission step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (hasWriteSettingsPermission()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        saveToStorageWithPermission(pendingRequestType, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds the player and cache services and registers the three receivers, each only once per
     * start, then syncs the seek bar. onStop undoes all of this and resets the fields these checks
     * test.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.veltedor.ringtonayam.audio.action.START", null,
                    this, AudioService.class);
            // Player type 0 is sent on every bind; the stored streamType is not used for it.
            intent.putExtra("com.veltedor.ringtonayam.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.veltedor.ringtonayam.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // A receiver is registered only while its field is null; onStop unregisters it and nulls
        // the field, so each start registers exactly one.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.veltedor.ringtonayam.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.veltedor.ringtonayam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.veltedor.ringtonayam.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.veltedor.ringtonayam.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.veltedor.ringtonayam.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.veltedor.ringtonayam.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.veltedor.ringtonayam.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.veltedor.ringtonayam.Audio245008.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.veltedor.ringtonayam.Audio245008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.veltedor.ringtonayam.Audio245008.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.veltedor.ringtonayam.Audio245008.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.veltedor.ringtonayam.Audio245008.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Mirrors player broadcasts onto the controls and title. Every broadcast is ignored unless the
     * service's playlist matches this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.veltedor.ringtonayam.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.veltedor.ringtonayam.extra.STATE");
                intent.getIntExtra("com.veltedor.ringtonayam.extra.PLAYER_TYPE", 0);
                // stateExtra must be the exact name of a PlayerState constant; Enum.valueOf throws
                // for any other name or for null.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateExtra);
                switch (playerState) {
                    // Preparing shows the pause button and service text and resets elapsed time to
                    // 0:00 with the blink stopped.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinkController != null) && (currentTimeView != null)) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets position and buttons and blanks the title, unless the title
                    // already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinkController != null) && (currentTimeView != null)) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing calls updateSeekBar, which reads the new duration and restarts the
                    // progress ticks.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if ((blinkController != null) && (currentTimeView != null)) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row can show its track's
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.veltedor.ringtonayam.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.veltedor.ringtonayam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.veltedor.ringtonayam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.veltedor.ringtonayam.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. Non-empty text is blanked when the
                // player is stopped and the title already shows something other than the no-track
                // string.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                        (audioService.getPlayerState() == AudioService.PlayerState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.veltedor.ringtonayam.broadcast.TRACK_CHANGED".equals(action)
                    && "com.veltedor.ringtonayam.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED reaches no branch; only ERROR shows its message as the title, and
                // only when one is present.
                final String message = intent.getStringExtra("com.veltedor.ringtonayam.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts are not handled.
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.veltedor.ringtonayam.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the ringtone has been set.
            } else if ("com.veltedor.ringtonayam.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported.
            }
        }

    }

    /**
     * Applies playlist manager results. Loaded or expanded lists replace `playlist`, take the
     * stored modes and go to the player; a failed load triggers expansion, and an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.veltedor.ringtonayam.Audio245008.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlistInUse is computed before `playlist` is replaced, so it compares the
                // service's list with the old one.
                final boolean playlistInUse = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().matches(playlist));

                // Modes stored in preferences override whatever the loaded list carries.
                Playlist.RepeatMode repeatModeGot = loadRepeatMode();
                Playlist.ShuffleMode shuffleModeGot = loadShuffleMode();
                Playlist loadedPlaylist = Audio245008_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatModeGot;
                    playlist.shuffleMode = shuffleModeGot;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // A loaded list is saved straight back through the manager.
                    savePlaylist();
                    if (playlistInUse) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // Checked again with the new list in place; a paused player starts the blink.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }

            } else if ("com.veltedor.ringtonayam.Audio245008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.veltedor.ringtonayam.Audio245008.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded list, except no save here, because the expand request
                // asked the manager to save after expanding.
                final boolean playlistInUse = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatModeGot = loadRepeatMode();
                Playlist.ShuffleMode shuffleModeGot = loadShuffleMode();
                Playlist loadedPlaylist = Audio245008_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatModeGot;
                    playlist.shuffleMode = shuffleModeGot;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (playlistInUse) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager has no playlist to hand over.
                stopRefreshAnimation();
            } else if (!"com.veltedor.ringtonayam.Audio245008.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.veltedor.ringtonayam.Audio245008.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusValue = intent.getStringExtra("com.veltedor.ringtonayam.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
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

    // Carries the current track and player state over to the new playlist and installs it in the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. When the service has no list, the new
        // one is installed directly.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.reset();
                // When the service list is a different playlist that does not match the new one,
                // the method returns and the service keeps its own list.
                if (!oldPlaylist.isSameAs(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Example: the old index is 4, but the service's current track sits at index 6
                    // in the new list; new[4] differs, indexOf finds 6, and the new list's current
                    // index becomes 6.
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    // The old index is kept only while it points, in the new list, at the track the
                    // service is actually on. A value of -1, or a different track there, forces a
                    // search in the new list.
                    if ((oldIndex == -1) ||
                            !AudioItem.areSame(newPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            // Match by identity. If not found try URI.
                            oldIndex = newPlaylist.indexOf(currentTrack);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    // An index not valid in the new list, such as -1 when the track is gone,
                    // leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // The new list takes the player's state, so rows drawn from it show the right
                // state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Dispatches on the group id of the chosen item. Every group handled here returns true even
     * when its action was skipped; an unknown group is passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        AudioItem audioItem;
        // onTrackContextMenu adds items with the track index as item id and the action as group id. An id
        // of -1 goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Sound setting runs in steps: write-settings access, obtained through the system
                // screen if missing, then the storage permission in saveToStorageWithPermission,
                // then setAudioAsSound.
                case RINGTONE_GROUP:
                    if (ringtoneAllowed) {
                        if (hasWriteSettingsPermission()) {
                            saveToStorageWithPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case NOTIFICATION_GROUP:
                    if (notificationAllowed) {
                        if (hasWriteSettingsPermission()) {
                            saveToStorageWithPermission(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                case ALARM_GROUP:
                    if (alarmAllowed) {
                        if (hasWriteSettingsPermission()) {
                            saveToStorageWithPermission(PERMISSION_REQUEST_ALARM, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, trackIndex);
                        }
                    }
                    break;
                // The shared text is built from the track title, artist, album, year and, when the
                // item shows it, its URI.
                case SHARE_GROUP:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppHelper.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG
                            ).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Storing the item and showing the progress dialog is enough; onPrepareDialog
                // starts the actual lookup.
                case AUDIO_CONTEXT_MENU_TRACK_INFO_GROUP:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                // The cache service downloads and then plays; without a bound cache service the
                // same request goes as a DOWNLOAD intent with AUTOPLAY true.
                case AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.veltedor.ringtonayam.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.veltedor.ringtonayam.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.veltedor.ringtonayam.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as download-and-play but without playback; the break inside the block skips
                // the intent path once the bound service has taken the request.
                case AUDIO_CONTEXT_MENU_ADD_TO_CACHE_GROUP:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.veltedor.ringtonayam.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.veltedor.ringtonayam.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.veltedor.ringtonayam.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP:
                    if ((playlist != null) && (audioCacheService != null)) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_PLAY_GROUP:
                    playTrackAt(trackIndex);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case AUDIO_CONTEXT_MENU_RESUME_GROUP:
                    playTrackAt(trackIndex);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the chosen row is the player's current track in a
                // matching list; otherwise the menu item does nothing.
                case AUDIO_CONTEXT_MENU_PAUSE_GROUP:
                    if ((audioService != null) && (playlist != null) &&
                            (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                    break;
                case AUDIO_CONTEXT_MENU_STOP_GROUP:
                    if ((audioService != null) && (playlist != null) &&
                            (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                    break;
                // On the player's current track this seeks to 0 and also resets the stored cache
                // progress; on any other track only the cache progress is reset, and without a
                // cache service nothing changes and the list is not redrawn.
                case AUDIO_CONTEXT_MENU_RESTART_GROUP:
                    if ((audioService != null) && (playlist != null)) {
                        boolean refreshList;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            refreshList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            refreshList = true;
                        } else {
                            refreshList = false;
                        }
                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // The bound cache service deletes the file directly; without it a DELETE intent
                // carries the URI instead.
                case AUDIO_CONTEXT_MENU_REMOVE_FROM_CACHE_GROUP:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                                break;
                            }
                            Intent deleteIntent = new Intent("com.veltedor.ringtonayam.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.veltedor.ringtonayam.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Does nothing until the info dialog has been created. Each section's heading, divider and
     * text are shown only when its value is non-empty, and an empty title falls back to the
     * no-title string.
     */
    void updateTrackInfoViews() {
        TextView textView;
        if (trackInfoView != null) {
            textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            // ARTIST
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            // ALBUM
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            // YEAR
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            // SHOUTCAST
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            // DESCRIPTION
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // Scrolling is posted so it runs after the new text has been laid out;
                    // scrolling at once would be clamped to the old content height.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    void resetTrackInfo() {
        // The finished lookup is forgotten and the next info dialog starts at the top, as in
        // showTrackInfoDialog.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        trackInfoScrollY = 0;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog is refilled only while it is meant to be showing, so a dialog being
        // dismissed keeps its views.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                updateTrackInfoViews();
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // onPrepareDialog runs on every showDialog, so this is where each fetch starts. The
            // result comes back through the listener created for it below.
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams fetch server metadata unless their URI is the last one that failed,
                // in which case the dialog opens at once with only the title.
                if (item.source.isLive()) {
                    if (isNewErrorHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
                            @Override
                            public void onResult(DownloadResult result) {
                                showTrackInfoDialog(item, result);
                            }

                            @Override
                            public void onError(String url, int code) {
                                switch (code) {
                                    // Only codes -3 and -1 keep the URL. Other codes are ignored.
                                    case -3:
                                    case -1:
                                        lastErrorHtml = url;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfoDialog(item, DownloadResult.empty());
                    }
                } else {
                    // Other tracks read tag info through an InfoCallback that fills artist, album
                    // and year, or blanks them when no info comes back.
                    pendingTrackInfoItem = item;
                    InfoCallback listener = new InfoCallback() {
                        @Override
                        public void onInfo(TrackInfo info) {
                            // Closes the progress dialog before the info dialog is shown.
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            resetTrackInfo();
                            trackInfoTitle = item.title;
                            if (info != null) {
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            // The views are filled before the info dialog opens, so it shows the new values.
                            updateTrackInfoViews();
                            showingTrackInfo = true;
                            stopRefreshAnimation();
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Assets are opened from the playlist folder when one is set. Example: folder
                    // "audio" and uri "a.mp3" give "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetFilePath;
                            String audioFolder = playlist.folder;
                            if ((audioFolder != null) && !"".equals(audioFolder)) {
                                assetFilePath = audioFolder + "/" + item.uri;
                            } else {
                                assetFilePath = item.uri;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilePath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        resetTrackInfo();
                                        stopRefreshAnimation();
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        updateTrackInfoViews();
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Any other track is fetched by its URI.
                        FileFetchTask fetchTask = new FileFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                        Toast.makeText(Audio245008.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * False for a null URI or for the URI that last failed. Example: after a failure on "u",
     * isNewErrorHtml("u") is false until another failure records a different URL.
     */
    private boolean isNewErrorHtml(String uri) {
        return (uri != null) && !uri.equals(lastErrorHtml);
    }

    /**
     * -1 reads controlColor from the toolbar theme; any other value is a swatch text colour.
     * indicatorColor is blended from the theme and marks inactive shuffle and repeat indicators,
     * while controlColor tints the active ones and every other control.
     */
    private void applyThemeColors(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int resourceId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                controlColor = ThemeUtils.readControlColor(ThemeUtils.themeFor(this, resourceId));
            }
        }
        else {
            controlColor = swatchTextColor;
        }

        indicatorColor = controlColor;
        int resourceId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            indicatorColor = ThemeUtils.blendColor(ThemeUtils.themeFor(this, resourceId), controlColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
    }

    /**
     * Only expandable playlists are refreshed on return: an EXPANDED status expands again and a
     * SAVED status loads the saved list with a 24-hour max age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio245008_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(24 * 60 * 60 * 1000); // Max age is 24 hours
            }
        }
    }

    /**
     * Stores the scroll position, player state and current index before the activity may be
     * stopped.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match the ones onCreate reads back. The scroll offset is taken
     * from the live dialog only while it shows; otherwise the key is absent and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastErrorHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);

        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);

        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Saves the playlist, cancels the cache sync, unbinds both services, unregisters the receivers
     * and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Save the playlist without waiting for broadcast
        if (playlistExpandable && !Audio245008_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling stops the task from touching the services after they are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when bound or still binding. serviceBinding is reset too, so onStart binds
        // afresh.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped, so setTrackTitle and updateSeekBar look them up again after
        // restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A background of -1 leaves the controls background as it is; the text colour is passed on,
     * and -1 there again means the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * The share item is kept only while shareMenuShown and the refresh item only while
     * needRefresh; a refresh animation requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh item's action view, or records the request in progressWhenReady when the
     * menu has not been created yet, for example when expandPlaylist runs in onCreate.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so onCreateOptionsMenu does not start
     * a spinner for work that has ended.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * True only when the service is present and its playlist matches this activity's playlist;
     * transport and broadcast handling use it to ignore other lists.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * first row saved by savePlaybackState.
     */
    private void refreshTrackList() {
        if ((recyclerView != null)) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio245008));
            }
            else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int scrollIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollIndex);
                }
            }
            // A pending refresh starts track 0 only when the player is stopped, or paused on a
            // different list; either way the flag is cleared.
            if (refreshPending && (playlist != null) && (audioService != null)) {
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Sets this list's index and hands the list to the service with a play intent for that index.
     * The item comes from the adapter, so nothing plays before the adapter exists.
     */
    private void playTrackAt(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.veltedor.ringtonayam.extra.TRACK_INDEX", itemIndex);
            startService(playIntent);
            // Clearing the cached title view makes the next updateSeekBar take the title from the
            // service.
            trackTitleView = null;
            // Without a connection the same intent is used to bind, and onServiceConnected then
            // refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only when playing and the service is on
     * this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Play sends the list's current index, or 0 without a list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra("com.veltedor.ringtonayam.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.veltedor.ringtonayam.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Prev and next command the service only when it is on this playlist; otherwise
                // they just move this list's current index and redraw.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes; the repeat button cycles OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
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
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public void onTrackClick(int itemIndex) {
        if (itemIndex >= 0) {
            playTrackAt(itemIndex);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Every item carries the track index as its id. The ringtone entry appears only on devices
     * with telephony, and the track info entry only when the item exists.
     */
    @Override
    public void onTrackContextMenu(ContextMenu contextMenu, int itemIndex) {
        if ((playlist != null) && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(AUDIO_CONTEXT_MENU_TRACK_INFO_GROUP,
                        itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(RINGTONE_GROUP, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(NOTIFICATION_GROUP, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(ALARM_GROUP, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(SHARE_GROUP, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Checks the submenu entry matching each stored mode; an unknown repeat mode checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            final SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                MenuItem subMenuItem = shuffleSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subMenuItem = repeatSubMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes are the PERMISSION_REQUEST_* values that saveToStorageWithPermission
        // passes. The track comes from pendingTrackIndex, because the result carries only the code.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after any result, including codes passed to the
        // superclass.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The request type doubles as the permission request code. With storage permission already
     * granted the sound is set at once; otherwise a rationale dialog or the system request comes
     * first and onRequestPermissionsResult finishes the job.
     */
    private void saveToStorageWithPermission(int pendingRequestTypeGot,
                                             int pendingTrackIndexGot) {
        pendingRequestType = pendingRequestTypeGot;
        pendingTrackIndex = pendingTrackIndexGot;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                      != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio245008.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestType);
                                    break;
                                default:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestTypeGot);
            }
        }
        else {
            switch (pendingRequestTypeGot) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAudioAsSound(pendingTrackIndexGot, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setAudioAsSound(pendingTrackIndexGot, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setAudioAsSound(pendingTrackIndexGot, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Share builds "listening to" text from the service's current track and its URI when shown,
     * else from this list's current item, else from the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String serviceText = audioService.getNowPlayingText();
                    if ((serviceText != null) && (serviceText.length() > 0)
                            && !serviceText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, serviceText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.showsUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppHelper.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle items leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // The repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Scrolls only when the player is on this list and has a track.
            case R.id.goto_current_track: {
                if (isPlayingThisPlaylist() && audioService.hasTrack()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG
                    ).show();
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Returns "audio_event", built from the lower-cased category name.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() +
                "_event";
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, track not
     * live, and telephony for ringtones. Only then does SetRingtoneService receive the item,
     * folder and sound type; its outcome arrives as a broadcast at SetRingtoneReceiver.
     */
    private void setAudioAsSound(int trackIndex, int type) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                soundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.veltedor.ringtonayam.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.veltedor.ringtonayam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.veltedor.ringtonayam.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG
                    ).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG
                ).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types and throws for any other value; every call in
     * this class passes one of them.
     */
    private String soundTypeName(int type) {
        String name;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Defaults to true when no TelephonyManager is returned; PHONE_TYPE_NONE, as on a device
     * without a phone radio, gives false.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (-1) stored as 0, plus the list's
     * player state and current index. commit writes synchronously before returning.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands the manager an empty playlist shell with id and modes through the static setter, while
     * the track arrays go in the intent as resource ids. The manager saves after expanding and
     * answers with PLAYLIST_EXPANDED; the spinner runs meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.veltedor.ringtonayam.Audio245008.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio245008_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio245008/playlist_723677_591227_245008";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = this.getClass().getName();
        Audio245008_PlaylistManager.setLoadedPlaylist(
            builder.build());

        intent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio245008_track_files);
        intent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio245008_track_titles);
        intent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio245008_track_descriptions);
        intent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio245008_track_types);
        intent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME", "Audio245008_playlist.json");
        intent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.veltedor.ringtonayam.Audio245008.PlaylistManager.action.SAVE",
            null, this, Audio245008_PlaylistManager.class);
        intent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME",
            "Audio245008_playlist.json");
        // The playlist manager picks up the playlist to save from here.
        Audio245008_PlaylistManager.setLoadedPlaylist(playlist);
        // The PLAYLIST_SAVED broadcast that may follow is ignored by PlaylistManagerReceiver.
        startService(intent);
    }

    /**
     * Title plus any artist, album and year in parentheses, then the URI when the item shows it.
     * Example: title "Song", artist "Band", album "Live" gives "Song (Band, Live)". A track
     * without a title uses its URI, and the result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.showsUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlayingText = title;
            } else {
                String uriText = item.uri;
                if (uriText != null && uriText.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. valueOf throws for a stored name that is not
     * a constant; the fallback chain is reached only when no preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.veltedor.ringtonayam.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode
                    .valueOf(preferences.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same as loadShuffleMode for REPEAT_MODE, with OFF as the default.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.veltedor.ringtonayam.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode
                    .valueOf(preferences.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Sequential shows the shuffle icon in the muted indicator colour; shuffle keeps the current
     * icon but tints it with the control colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton;
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted with the
     * control colour, OFF with the muted indicator colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch(repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffles this list, then the service's list only when it does not already share its order
     * with this list, so a list shared by both is not shuffled twice. The mode is then stored and
     * the indicator and rows updated.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode,
                                 String indicatorMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist targetPlaylist = null;
        if (audioService != null) {
            targetPlaylist = audioService.getPlaylist();
        }
        if (targetPlaylist != null) {
            targetPlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist != null) ? !targetPlaylist.sharesOrderWith(playlist) : true)) {
                targetPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        SharedPreferences prefs = getSharedPreferences(
                "com.veltedor.ringtonayam.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((indicatorMessage != null) && (indicatorMessage.length() > 0)) {
            showToast(indicatorMessage);
        }
    }

    /**
     * Sets the mode on the service and this list, updates the indicator and stores the mode in
     * preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String indicatorMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Save the new repeat mode
        SharedPreferences prefs = getSharedPreferences("com.veltedor.ringtonayam.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((indicatorMessage != null) && (indicatorMessage.length() > 0)) {
            showToast(indicatorMessage);
        }
    }

    /**
     * Reuses one Toast object, replacing its text on each call; null or empty messages show
     * nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The text is also kept in statusText, which is saved with the instance state and compared
     * against the no-track string by the broadcast handlers.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks up the seek bar again on every call and enables it only while the service is on this
     * playlist. Its maximum is the track duration, and a duration or position of -1 shows as 0:00.
     * Only user drags seek the player.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only while no title view is cached, for
                    // instance after playTrackAt or onStop cleared it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Supplies the activity layout, which must contain the list and the controls stub that
     * onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio245008_activity_title);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return TRACK_ANALYTICS_CATEGORY;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }
}
