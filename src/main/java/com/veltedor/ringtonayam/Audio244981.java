/*
 * Drives one audio playlist screen: it builds or loads the track list, shows it in a RecyclerView,
 * and steers playback through a bound AudioService by sending it action intents. The playlist
 * comes either straight from resource arrays or, when the arrays are expandable, from
 * Audio244981_PlaylistManager, which answers LOAD, EXPAND and SAVE requests with broadcasts that
 * PlaylistManagerReceiver turns back into the playlist field. AudioServiceReceiver keeps the seek
 * bar, title, play and pause buttons and blinking time in step with player broadcasts, while
 * AudioCacheService and CacheSyncTask reconcile each track's cache state. Context menu actions set
 * ringtones after a write-settings then storage permission chain, fetch track info behind two
 * numbered dialogs, and start or cancel downloads. Services are bound and receivers registered in
 * onStart, and all of them are released again in onStop.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.veltedor.ringtonayam.AudioListAdapter.TrackClickListener;
import com.veltedor.ringtonayam.AudioListAdapter.TrackMenuListener;
import com.veltedor.ringtonayam.AudioService.PlayerState;
import com.veltedor.ringtonayam.CacheItem.CacheStatus;
import com.veltedor.ringtonayam.Playlist.AdvanceReason;
import com.veltedor.ringtonayam.Playlist.PlaylistExpander;
import com.veltedor.ringtonayam.Playlist.PlaylistSource;
import com.veltedor.ringtonayam.Playlist.RepeatMode;
import com.veltedor.ringtonayam.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click target for every player button and as the track click and track menu
 * listener that AudioListAdapter calls, so all user input about tracks arrives in this one class.
 */
public class Audio244981 extends AndromoActivity implements View.OnClickListener, TrackClickListener, TrackMenuListener {

    protected RecyclerView recyclerView;
    /**
     * Besides laying out rows, used by savePosition to record the first fully visible row and by
     * refreshList to scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown on screen. It can be the same object the service plays: onServiceConnected
     * adopts the service's instance when the two match, after which changes made through either
     * side are seen by both.
     */
    private Playlist playlist;

    /**
     * Created once by showToast and reused, so a new message replaces the text of the one on
     * screen instead of queueing another toast.
     */
    private Toast toast = null;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private View infoView;
    /**
     * Last text given to setTrackTitle; saved under "StatusText" so the title survives recreation.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private int toolbarColor;
    private int primaryColor = -536870913;
    private int tintColor = -536870913;
    int themeColor = -1;
    /**
     * Ringtone choice waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, -1 none.
     * It is set together with pendingTrack and both are reset to -1 whenever the flow ends,
     * whether granted, refused or cancelled.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * True only for expandable playlists; onCreateOptionsMenu keeps the refresh item only while
     * this is set.
     */
    private boolean needRefreshAction;
    /**
     * Records that refresh progress was requested before the menu item existed, so
     * onCreateOptionsMenu starts it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * When set, the first track is auto-started once both the service and the playlist are
     * available; onCreate clears it.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    private boolean blinkOn = false;
    /**
     * Whether the track arrays need the playlist manager to expand them; decides between manager
     * loading and building the list locally, and whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog is meant to be open; saved so recreation can reopen it and
     * forces a fresh load in onCreate.
     */
    boolean showingTrackInfo;
    private boolean serviceBound = false;
    /**
     * Set between bindService and onServiceConnected, so onStart does not bind twice and onStop
     * still unbinds a connection that has not completed yet.
     */
    private boolean serviceStarting = false;
    private boolean cacheBound;
    private int rotation = -1;

    /**
     * Created with the thread that constructs the activity, so posted runnables run on the UI
     * thread; lookup results use it to touch views safely.
     */
    private final Handler handler = new Handler();

    /**
     * A uri whose track lookup is skipped: hasChangedHtml returns false for it and onPrepareDialog
     * shows an empty result at once.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched; set before showDialog(3) and read by onPrepareDialog, and
     * saved so a lookup survives recreation.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, kept so cancelling the progress dialog or destroying the activity can
     * stop it.
     */
    TrackInfoTask pendingTask;
    private CacheSyncTask cacheTask;
    private AudioCacheStore cacheHolder;
    private MenuItem refreshMenuItem;

    /**
     * Scroll offset of the info dialog, saved across recreation and reset to 0 for each newly
     * loaded item.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the running AudioService; from here on playback
            // calls go directly to that object.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // A service that is already paused gets the blinking time display straight away,
            // matching what the Paused broadcast would have done.
            boolean playerIsPaused = audioService.getPlayerState() == PlayerState.Paused;
            if (playerIsPaused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    // A service with no tracks is handed this screen's playlist at index 0 without
                    // auto-play, so binding alone never starts sound.
                    if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                    } else if (playlist.matches(audioServicePlaylist)) {
                        // When the service already plays a list matching ours, its instance
                        // replaces ours and the adapter is pointed at it, so the list rows show
                        // the service's current track and state.
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (audioListAdapter != null)
                            audioListAdapter.setPlaylist(audioServicePlaylist);
                    }

                    // A refresh that asked to start playback before the service was bound is
                    // carried out now, then cleared so it runs only once.
                    if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }
            // Indicators are redrawn from the stored modes once the service exists.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder pattern as the playback service; the cache service reference is kept for
            // downloads, progress and status queries.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The cache index file is queued for loading before the sync task starts, so the task
            // compares the playlist against the cache service's entries.
            cacheService.queueLoad("Audio244981_cache.dat");
            // A new CacheSyncTask is made on every connection; AsyncTask instances run once, and
            // onStop cancels the current one.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio244981.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Drops the store reference together with the binding so nothing keeps using a service
            // that went away.
            cacheHolder = null;
        }
    };
    /**
     * Each tick flips the current time view between visible and invisible, so repeated ticks make
     * it blink. It is started while paused and stopped, with the view forced visible, on stop,
     * preparing and playing.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if ((currentTimeView != null)) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio244981_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Redraws seek bar and time from the service position, then reposts itself one second later
     * for as long as the service reports playing; once playback stops the chain ends until
     * updateSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is shown as "0:00" instead of being formatted.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable(){
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettingsPermission uses for the system
        // write-settings screen. If the permission is now granted and a choice is still pending,
        // the flow continues with the storage permission step; otherwise the pending choice is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) {
                    requestRingtonePermission(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int darkVibrantSwatchColor, int toolbarTheme) {
        // -1 means no swatch colour was found, in which case the controls keep their background.
        if (darkVibrantSwatchColor != -1) {
            toolbarColor = darkVibrantSwatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        // The toolbar theme value is passed on as the custom colour; -1 makes applyThemeColors
        // read the colour from the theme attribute instead.
        applyThemeColors(toolbarTheme);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio244981_activity_title);

        // The controls bar is a ViewStub filled with the music_controls layout at start; if
        // inflation returns no view the stub is hidden.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated view keep the id from its own layout rather than taking the
            // stub's id.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and cached; updatePlayPauseButtons uses the same lazy lookup.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView= (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that content changes do not resize it, so adapter
        // updates skip a full relayout of the list.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent colour is fetched only once; it is later used when building the app name for
        // share text.
        if (themeColor == -1) {
            themeColor = AppHelper.getAccentColor(this);
        }

        // Becomes true when a saved lookup was in progress, which forces the saved playlist to be
        // reloaded rather than reused.
        boolean tryToExpand = false;

        // maximum age of the saved playlist: 24 hours
        long refreshMillis = 24L * 60L * 60L * 1000L;

        // Restores what onSaveInstanceState wrote; the keys here must match those written there
        // exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                tryToExpand = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");

            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title is put back into the title view at once, before the service
                // is bound.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        refreshPending = false;

        // Three paths: manager idle and arrays expandable sends a LOAD request; manager idle and
        // not expandable builds the list locally; manager busy leaves the list to the broadcast
        // that ends the current work.
        if (!Audio244981_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio244981_track_types,
                    R.array.Audio244981_track_files );
            if (playlistExpandable) {
                needRefreshAction = true;
                if (showingTrackInfo || tryToExpand) {
                    // A max age of 0 is passed instead of 24 hours when the info dialog was open
                    // or a lookup was under way.
                    refreshMillis = 0;
                }

                loadPlaylist(refreshMillis);

            } else {
                // For a non-expandable list the playlist is built here from the four resource
                // arrays with the stored shuffle and repeat modes, and shown at once.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.playlistId = "Audio244981/playlist_723677_591227_244981";
                expander = expander.withResources(this,
                        R.array.Audio244981_track_files,
                        R.array.Audio244981_track_titles,
                        R.array.Audio244981_track_descriptions,
                        R.array.Audio244981_track_types);

                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();

                playlist = expander.build();

                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is worked out here because
            // there is no saved flag to restore.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio244981_track_types,
                        R.array.Audio244981_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the manager is expanding, the refresh progress is shown; before the menu exists
            // this only sets startProgressWhenReady.
            if (Audio244981_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Hardware volume keys on this screen change the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adFrame = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad container is filled by AdManager; a null frame is passed on unchanged if the
        // layout lacks it.
        AdManager.loadInto(this, adFrame);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colour from the toolbar theme until a swatch arrives
        // in onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * Second step of the ringtone flow, after write-settings is allowed. The choice is stored
     * first because the permission answer arrives later in onRequestPermissionsResult, which reads
     * pendingTrack. The type (1, 2 or 3) doubles as the permission request code.
     */
    private void requestRingtonePermission(final int type, int trackIndex) {

        pendingType = type;
        pendingTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Shown only when the platform says a rationale is due; OK requests the
                // permission, Cancel or back clears the pending choice.
                String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                };

                final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType equals the type stored at the top, so the request
                                // code still tells onRequestPermissionsResult which sound to set.
                                ActivityCompat.requestPermissions(Audio244981.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };

                showConfirmDialog(message, dialogClickListener, cancelListener);

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);

            }
        } else {
            // With storage permission already held, types 1, 2 and 3 map to RingtoneManager's
            // ringtone, notification and alarm types and the sound is set straight away.
            switch (type) {
                case 1: {
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // The choice is finished here, so no later permission result can act on it.
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is younger than
     * maxAgeMillis. The answer comes back as a broadcast: PLAYLIST_LOADED installs the list,
     * PLAYLIST_NOT_LOADED triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent playlistServiceIntent = new Intent(
                "com.veltedor.ringtonayam.Audio244981.PlaylistManager.action.LOAD",
                null,
                this,
                Audio244981_PlaylistManager.class);

        playlistServiceIntent.putExtra(
                "com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME",
                "Audio244981_playlist.json");
        playlistServiceIntent.putExtra(
                "com.veltedor.ringtonayam.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(playlistServiceIntent);
    }

    /**
     * Completion point of every track info lookup. It clears the lookup fields first, so a late
     * cancel finds nothing to stop, then does all view work in a posted runnable on the UI thread.
     */
    void onTrackInfoLoaded(AudioItem item, DownloadResult result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Removing the progress dialog drops it entirely, so the next showDialog(3)
                    // creates it again and runs onPrepareDialog for the new item.
                    removeDialog(3);

                    // A null or empty result shows just the title with no stream status; otherwise
                    // the result's description is appended below the title.
                    if (result == null || result == DownloadResult.empty()) {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    } else {
                        // With title "Morning" and description "Live set", infoTitle becomes
                        // "Morning", two line separators, then "Live set".
                        String CR = System.getProperty("line.separator");
                        if (result.getDescription().length() > 0) {
                            infoTitle = item.title + CR + CR + result.getDescription();
                        } else {
                            infoTitle = item.title;
                        }

                        String status;
                        // A non-zero server status is reported as online, zero as offline,
                        // followed by lines for current and unique listeners, peak, maximum and
                        // bitrate.
                        if (result.serverStatus != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }

                        status += CR + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                CR + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                CR + getString(R.string.metadata_max_listeners, result.maxListeners) +
                                CR + getString(R.string.metadata_bitrate, result.bitrate);

                        infoShoutcast = status;
                    }

                    // Lookups never supply artist, album or year here, so those rows are always
                    // hidden by updateTrackInfoViews.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;

                    // A new item's info starts at the top rather than at the previous item's
                    // scroll position.
                    infoScrollY = 0;

                    showingTrackInfo = true;
                    // Marking the dialog as shown before showDialog(2) lets onPrepareDialog fill
                    // the views from the fields just set.
                    showDialog(2);

                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Dialog 2 is the track info view, dialog 3 the indeterminate progress shown while a lookup
     * runs; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                // track info
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field because updateTrackInfoViews and onSaveInstanceState look up
                // views inside it after creation.
                infoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancel clears the flag, so a later
                                // recreation does not reopen the dialog.
                                showingTrackInfo = false;

                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;

                            }
                        })
                        .create();
                break;
            }
            case 3: {
                // fetching track info
                ProgressDialog progress = new ProgressDialog(this);
                // Indeterminate because lookups report no progress, only completion through
                // onTrackInfoLoaded.
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                 @Override
                                                 public void onCancel(DialogInterface dialog) {
                                                     // Cancelling stops the running task and forgets its
                                                     // item, so no result for it reaches
                                                     // onTrackInfoLoaded's listeners; nothing happens if
                                                     // no task is running.
                                                     if (pendingTask != null) {
                                                         pendingTask.cancel(true);
                                                         pendingTask = null;
                                                         pendingItem = null;


                                                         removeDialog(3);
                                                     }
                                                 }
                                             }
                );
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Computes two colours: primaryColor from the argument, or from the toolbar theme when the
     * argument is -1, and tintColor as a theme blend of it. Buttons, title and times get
     * primaryColor; the shuffle and repeat indicators get tintColor, which means their off state.
     */
    private void applyThemeColors(int customColor) {
        if (customColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.readControlColor(ThemeUtils.themeFor(this, toolbarTheme));
            }
        } else {
            primaryColor = customColor;
        }

        // tintColor stays equal to primaryColor when no toolbar theme attribute resolves.
        tintColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.blendColor(ThemeUtils.themeFor(this, toolbarTheme), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(primaryColor);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators start in their off tint; updateShuffleIndicator and updateRepeatIndicator
        // switch them to primaryColor when a mode is active.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null)
            totalTimeTextView.setTextColor(primaryColor);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry is kept as an always-visible action with its icon while showShareAction
        // holds, and removed from the menu otherwise.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);

                }

            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item reference is kept for showRefreshMenu and hideRefreshMenu. A progress
        // request made before the menu existed is carried out now, which also clears
        // startProgressWhenReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenu();
                
            }
        } else {
            refreshMenuItem = null;
            // Without the refresh action both the reference and the item are dropped, so show and
            // hide calls become flag changes only.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running lookup is cancelled so it does not deliver into a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        switch (item.getItemId()) {
            // Stop is sent as an intent to the service's stop action rather than a direct call;
            // without a bound service the tap is still treated as handled.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }

                itemHandled = true;
                break;
            // Share text is built from what the service is playing, or else from this playlist's
            // current item, falling back to the app name. For example a now-playing text "Song"
            // with a uri-showing item gives the listening_to text for "Song", a space, then the
            // uri.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.showsUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += item2.uri;
                    }
                } else {
                    if (playlist != null) {
                        int currentIndex = playlist.getCurrentIndex();
                        if (currentIndex != -1) {
                            AudioItem item2 = playlist.getCurrentItem();
                            text = describeItem(item2);
                        }
                    }
                }

                // Nothing usable was found, so the share names the app instead.
                if (text.length() == 0) {
                    String appName = AppHelper.getAppName(this, themeColor);
                    text = getString(R.string.listening_to, appName);
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);

                itemHandled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is stored before the list is rebuilt, so refreshList can
                // return to the same row.
                savePosition();
                expandPlaylist();
                setRecognizedEvent();

                itemHandled = true;
                break;
            }
            case R.id.goto_current_track: {
                // Scrolling needs both this playlist in the service and a loaded track; otherwise
                // a toast explains there is no current track.
                if (isPlayingCurrentPlaylist() && audioService.hasTrack()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                itemHandled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat menu entries change the mode only when a playlist exists; without one
                // they fall through to the superclass.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    itemHandled = true;
                }

                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }

                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }

                break;
            }
            default:
                break;
        }

        return itemHandled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // List position, player state and current track are written on every pause so they survive
        // leaving the screen.
        savePosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The info dialog is refilled only when it is meant to be showing, using the fields
            // set by onTrackInfoLoaded or restored from saved state.
            if (showingTrackInfo) {
                updateTrackInfoViews();
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts a fresh fetch for pendingItem each time. A live item goes
            // to MetadataFetchTask, unless its uri equals lastBadHtml, in which case an empty
            // result is shown at once. An asset goes to AssetTrackInfoTask, and any other item goes
            // to FileFetchTask. The task is kept in pendingTask so cancel and onDestroy can stop it.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (hasChangedHtml(item.uri)) {
                        pendingItem = item;

                        TrackResultListenerAlt listener = new TrackResultListenerAlt(this, item);
                        MetadataFetchTask detail = new MetadataFetchTask(listener);
                        pendingTask = detail;

                        detail.execute(item.uri);
                    } else {
                        onTrackInfoLoaded(item, DownloadResult.empty());
                    }
                } else {
                    pendingItem = item;

                    TrackInfoListenerAlt listener = new TrackInfoListenerAlt(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask detail = new AssetTrackInfoTask(listener);
                        pendingTask = detail;
                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // Assets live under the playlist folder when one is set: folder
                            // "audio" with uri "a.mp3" opens "audio/a.mp3"; a null or empty folder
                            // opens the uri as given.
                            if (folder != null && ! "".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            detail.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ResetTrackRunnableAlt(this, item));
                            }
                        }
                    } else {
                        FileFetchTask detail = new FileFetchTask(listener);
                        pendingTask = detail;
                        detail.execute(item.uri);
                    }
                }
            } else {
                // Dialog 3 shown without an item posts an error runnable instead of starting any
                // task.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnableAlt(this));
                }
            }
        }
    }

    /**
     * Fills the info dialog's views from the info fields once the dialog has been created.
     */
    void updateTrackInfoViews() {
        if (infoView != null) {
            TextView titleTextView = (TextView) infoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                if (infoTitle != null && infoTitle.length() > 0)
                    titleTextView.setText(infoTitle);
                else
                    titleTextView.setText(getString(R.string.track_has_no_title));
            }

            View labelView;
            View lineView;
            TextView textView;
            labelView = infoView.findViewById(R.id.artist_heading);
            lineView = infoView.findViewById(R.id.artist_line);
            textView = (TextView) infoView.findViewById(R.id.artist_text);

            // Each row (artist, album, year, stream status, description) shows its heading,
            // divider and text together only when its value is non-empty; otherwise all three are
            // set to GONE so no empty heading remains.
            if(infoArtist != null && infoArtist.length() > 0) {
                if(labelView != null)
                    labelView.setVisibility(View.VISIBLE);
                if(lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if(textView != null) {
                    textView.setText(infoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if(labelView != null)
                    labelView.setVisibility(View.GONE);
                if(lineView != null)
                    lineView.setVisibility(View.GONE);
                if(textView != null)
                    textView.setVisibility(View.GONE);
            }

            labelView = infoView.findViewById(R.id.album_heading);
            lineView = infoView.findViewById(R.id.album_line);
            textView = (TextView) infoView.findViewById(R.id.album_text);

            if(infoAlbum != null && infoAlbum.length() > 0) {
                if(labelView != null)
                    labelView.setVisibility(View.VISIBLE);
                if(lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if(textView != null) {
                    textView.setText(infoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if(labelView != null)
                    labelView.setVisibility(View.GONE);
                if(lineView != null)
                    lineView.setVisibility(View.GONE);
                if(textView != null)
                    textView.setVisibility(View.GONE);
            }

            labelView = infoView.findViewById(R.id.year_heading);
            lineView = infoView.findViewById(R.id.year_line);
            textView = (TextView) infoView.findViewById(R.id.year_text);

            if(infoYear != null && infoYear.length() > 0) {
                if(labelView != null)
                    labelView.setVisibility(View.VISIBLE);
                if(lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if(textView != null) {
                    textView.setText(infoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if(labelView != null)
                    labelView.setVisibility(View.GONE);
                if(lineView != null)
                    lineView.setVisibility(View.GONE);
                if(textView != null)
                    textView.setVisibility(View.GONE);
            }

            labelView = infoView.findViewById(R.id.shoutcast_heading);
            lineView = infoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) infoView.findViewById(R.id.shoutcast_text);

            if(infoShoutcast != null && infoShoutcast.length() > 0) {
                if(labelView != null)
                    labelView.setVisibility(View.VISIBLE);
                if(lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if(textView != null) {
                    textView.setText(infoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if(labelView != null)
                    labelView.setVisibility(View.GONE);
                if(lineView != null)
                    lineView.setVisibility(View.GONE);
                if(textView != null)
                    textView.setVisibility(View.GONE);
            }

            labelView = infoView.findViewById(R.id.description_heading);
            lineView = infoView.findViewById(R.id.description_line);
            textView = (TextView) infoView.findViewById(R.id.description_text);

            if(infoDescription != null && infoDescription.length() > 0) {
                if(labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if(lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if(textView != null) {
                    textView.setText(infoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The saved scroll offset is applied in a posted runnable, so it runs after
                    // the newly set text has been through layout rather than against the old
                    // content height.
                    final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                    if (scrollView != null){
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, infoScrollY);
                            }
                        });
                    }
                }
            } else {
                if(labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if(lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Forgets the finished lookup, so a later cancel of the progress dialog has nothing to stop,
     * and scrolls the next info dialog to the top, as onTrackInfoLoaded does.
     */
    void resetTrackInfo() {
        pendingTask = null;
        pendingItem = null;
        infoScrollY = 0;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu menu2 = shuffleItem.getSubMenu();
            if (menu2 != null) {
                ShuffleMode playlistMode = getShuffleMode();
                // Checks the submenu entry that matches the stored shuffle mode; any mode other
                // than SEQUENTIAL checks the "on" entry.
                int selectedId = (playlistMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem menuItem = menu2.findItem(selectedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu menu2 = repeatItem.getSubMenu();
            if (menu2 != null) {
                RepeatMode repeatMode = getRepeatMode();
                // Starts at the off entry, so a mode not listed below still leaves a valid item
                // checked.
                int selectedId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case OFF: selectedId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: selectedId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: selectedId = R.id.repeat_mode_all; break;
                }
                MenuItem menuItem = menu2.findItem(selectedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 are the ringtone types passed by requestRingtonePermission. A
        // granted result sets the stored track as that sound type; an empty result array means the
        // request was cancelled and nothing is set.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending choice is cleared for every request code, granted or not, so a stale track
        // index is never reused.
        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are rechecked. An EXPANDED status re-runs the expansion; SAVED
        // reloads the saved file with a 24-hour maximum age; any other status leaves the list as
        // it is.
        if (playlistExpandable) {
            
            AdManager.resume();

            PlaylistStatus status = Audio244981_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED){
                long refreshMillis = 24L * 60L * 60L * 1000L;
                loadPlaylist(refreshMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a lookup is pending, so onCreate's tryToExpand sees it only then.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
                        
        // The player type preference is read on every start, so a change made elsewhere is picked
        // up when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Binding with BIND_AUTO_CREATE creates the service if needed; serviceStarting marks the
        // request until onServiceConnected so later starts do not bind again.
        if (!serviceBound) {
            if (!serviceStarting) {
                serviceStarting = true;
                
                Intent service = new Intent(
                        "com.veltedor.ringtonayam.audio.action.START",
                        null,
                        this,
                        AudioService.class);

                service.putExtra("com.veltedor.ringtonayam.extra.PLAYER_TYPE", 0);

                bindService(service, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The cache service is bound on each start; its connection callback queues the cache file
        // load and starts a new CacheSyncTask.
        if (!cacheBound) {
            bindService(new Intent("com.veltedor.ringtonayam.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if none is held; onStop unregisters it and nulls the
        // field, so each start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.veltedor.ringtonayam.broadcast.STATE_CHANGED");
            filter.addAction("com.veltedor.ringtonayam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.veltedor.ringtonayam.broadcast.POSITION_CHANGED");
            filter.addAction("com.veltedor.ringtonayam.broadcast.TRACK_CHANGED");
            filter.addAction("com.veltedor.ringtonayam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.veltedor.ringtonayam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.veltedor.ringtonayam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.veltedor.ringtonayam.Audio244981.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.veltedor.ringtonayam.Audio244981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.veltedor.ringtonayam.Audio244981.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.veltedor.ringtonayam.Audio244981.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.veltedor.ringtonayam.Audio244981.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver= new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the seek bar up to date at once; onServiceConnected calls it again when the
        // binding completes.
        updateSeekBar();

    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is handed to the manager for saving unless it is already saving or
        // expanding, in which case that work writes the file itself.
        if (playlistExpandable) {
            if (! Audio244981_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync task reads this activity's fields in the background, so it is cancelled before
        // services are released.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whether the connection completed or is still pending, and clears both flags so
        // onStart binds afresh.
        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;

        }

        // Blinking stops and the time is left visible, so it is not hidden when the screen
        // returns.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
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

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling the cached views makes updateSeekBar and setTrackTitle look them up again, and a
        // null titleView makes updateSeekBar reload the title from the service.
        titleView = null;
        seekBar = null;

        // Any refresh progress is collapsed, and the deferred progress flag cleared, while the
        // screen is stopped.
        hideRefreshMenu();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands this screen's playlist to the service before sending the play intent, so
            // the service plays the list on screen at its current index, or index 0 with no
            // playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent audioIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    audioIntent.putExtra("com.veltedor.ringtonayam.extra.TRACK_INDEX", index);
                    audioIntent.putExtra("com.veltedor.ringtonayam.extra.PLAYER_TYPE", 0);
                    startService(audioIntent);

                    setRecognizedEvent();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next are sent to the service when it plays this list; otherwise
                // they only move this playlist's current index and redraw the rows, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(
                            audioService.getRewindAction(),
                            null,
                            this,
                            audioService.getClass()));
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
                if(isPlayingCurrentPlaylist()) {
                    startService(new Intent(
                            audioService.getSkipAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and toasts the new
                // state.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(ShuffleMode.SHUFFLE, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
                // a toast naming each new mode.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(RepeatMode.ONE_TRACK, message);
                        break;
                    }
                    case ONE_TRACK: {
                        String message = getString(R.string.repeating_all_songs);
                        setRepeatMode(RepeatMode.ALL_TRACKS, message);
                        break;
                    }
                    case ALL_TRACKS: {
                        String message = getString(R.string.repeat_is_off);
                        setRepeatMode(RepeatMode.OFF, message);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indices are ignored, so a click without a valid row position starts nothing.
        if (index >= 0) {
            playTrack(index);

            setRecognizedEvent();
        }
    }

    private void setRecognizedEvent() {
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onTrackContextMenu(ContextMenu menu, int index) {
        // Context menu entries encode the action as the group id (1 ringtone, 2 notification, 3
        // alarm, 4 share, 6 info) and the track index as the item id; onContextItemSelected
        // decodes both.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices that report a phone type, matching the
            // check in setRingtoneOrSound.
            if (allowRingtone && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (allowNotification) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (allowAlarm) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (allowShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The item id carries the track index placed there by onTrackContextMenu; -1 means the
        // item is not one of these track entries.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (allowRingtone) {
                        // Sound choices go through two steps: write-settings first (via the system
                        // screen when missing), then storage permission in
                        // requestRingtonePermission.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }
                case 2: {
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }
                case 3: {
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }
                // Share uses describeItem for the chosen track, with the app name as fallback, and
                // toasts when the track or playlist is missing.
                case 4: {
                    if (allowShare) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String text = describeItem(selectedItem);
                                if (text.length() == 0) {
                                    String appName = AppHelper.getAppName(this, themeColor);
                                    text = getString(R.string.listening_to, appName);
                                }

                                intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            item2.source.isLive();
                            // Setting pendingItem before showDialog(3) is required:
                            // onPrepareDialog reads it to choose and start the lookup task.
                            pendingItem = item2;

                            showDialog(3);
                        }
                    }

                    break;
                }
                // Groups 11 and 12 download a cacheable, non-live track, with auto-play on for 11
                // and off for 12. A bound cache service is called directly; otherwise a DOWNLOAD
                // intent carries the same uri and auto-play flag.
                case 11: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null && item2.isCacheable() && ! item2.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.veltedor.ringtonayam.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.veltedor.ringtonayam.extra.FROM_URI", item2.uri);
                                cacheIntent.putExtra("com.veltedor.ringtonayam.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }

                            setRecognizedEvent();
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null && item2.isCacheable() && ! item2.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.veltedor.ringtonayam.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.veltedor.ringtonayam.extra.FROM_URI", item2.uri);
                                cacheIntent.putExtra("com.veltedor.ringtonayam.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling a download needs the bound service; there is no intent fallback for
                // it.
                case 13: {
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                cacheService.cancelDownload(item2.uri);
                            }
                        }
                    }
                    break;
                }
                case 14: {
                    playTrack(index);

                    setRecognizedEvent();
                    break;
                }
                case 15: {
                    playTrack(index);

                    setRecognizedEvent();
                    break;
                }
                // Groups 16 and 17 pause or stop only when the chosen row is the current track of
                // the list the service is playing; for any other row they do nothing.
                case 16: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean sameTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                            if (sameTrack) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                startService(new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
                            }
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean sameTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                            if (sameTrack) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                startService(new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
                            }
                        }
                    }
                    break;
                }
                // Rewind on the current track seeks the player to 0 and resets its cached
                // progress; on another track only the cached progress is reset. The rows are
                // redrawn only when something changed.
                case 18: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean needRefresh = false;

                            boolean sameTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                            if (sameTrack) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                audioService.seekTo(0);

                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(index), 0);
                                }

                                needRefresh = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                needRefresh = true;
                            }

                            if (needRefresh) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }

                    break;
                }
                // Deleting a cached file uses the bound service when available and a DELETE intent
                // otherwise.
                case 19: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item2.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.veltedor.ringtonayam.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.veltedor.ringtonayam.extra.FROM_URI", item2.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                    // Unknown groups still go to the superclass even though the item id looked
                    // like a track index.
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    private void updateShuffleIndicator(ShuffleMode playlistMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Shuffle on keeps the current icon and switches to the active colour; every other
                // mode restores the shuffle icon with the off tint.
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS use the active
                // colour, OFF and any other value the off tint.
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service's place
     * in it. A service with no playlist simply receives it; a service playing an unrelated list is
     * left untouched.
     */
    private void setPlaylistRestore(Playlist playlistWithSettings) {
        if (audioService != null && playlistWithSettings != null) {
            Playlist audioServicePlaylist =  audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.reset();

                // The playlist field has already been set to the argument by both callers, so this
                // asks whether the service holds that same list; if so, no index needs copying.
                if (!audioServicePlaylist.isSameAs(playlist)) {
                    // the service plays an unrelated playlist: leave it alone
                    if (!audioServicePlaylist.matches(playlistWithSettings)) {
                        return;
                    }

                    // The service playlist's own current index is trusted only if the new list
                    // holds the item the service reports as current there. Otherwise that item is
                    // looked up in the new list, first by item and then by uri. For example, if
                    // the service list is at index 3 but the new list has another item there, the
                    // item is searched for; if it is not found the index becomes -1.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(playlistWithSettings.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioServiceItem = audioService.getCurrentItem();
                        if (audioServiceItem != null) {
                            index = playlistWithSettings.indexOf(audioServiceItem);
                            if (index == -1) {
                                index = playlistWithSettings.indexOfUri(audioServiceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (playlistWithSettings.isValidIndex(index)) {
                        playlistWithSettings.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied so the new list reflects whether the
                // service is playing, paused or stopped.
                playlistWithSettings.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(playlistWithSettings);
            audioService.startIndex = 0;
        }
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode playlistMode = null;

        SharedPreferences preferences = getSharedPreferences("com.veltedor.ringtonayam.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            // The mode is stored by enum name with SEQUENTIAL as default; a stored name must match
            // a ShuffleMode constant, since valueOf is used to read it back.
            String modeString = preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            playlistMode = ShuffleMode.valueOf(modeString);
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;

        SharedPreferences preferences = getSharedPreferences("com.veltedor.ringtonayam.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            // Same scheme as getShuffleMode with OFF as the default name.
            String modeString = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeString);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Applies a shuffle mode to both the local list and the service's list, persists it and
     * optionally toasts. Switching to SHUFFLE reshuffles the local list every time.
     */
    private void setPlaylistMode(ShuffleMode playlistMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only if it does not share order with the local
                // list (or there is no local list), so a list just shuffled above is not shuffled
                // a second time.
                boolean needsShuffle = (playlist != null ? !audioServicePlaylist.sharesOrderWith(playlist) : true);
                if (needsShuffle) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }

        SharedPreferences preferences = getSharedPreferences("com.veltedor.ringtonayam.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String modeName = playlistMode.name();
                editor.putString("PLAYLIST_MODE", modeName);
                // commit writes synchronously, so getShuffleMode called right after sees the new
                // value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode to the service and the local list, redraws the indicator, persists
     * the mode under REPEAT_MODE and optionally toasts.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getSharedPreferences(
                "com.veltedor.ringtonayam.AudioActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String modeName = repeatMode.name();
                editor.putString(
                        "REPEAT_MODE",
                        modeName);
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * True only with a bound cache service, a non-empty uri and an existing file at the service's
     * path for that uri.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * True for any non-null uri except lastBadHtml; while lastBadHtml is null every non-null uri
     * counts as changed.
     */
    private boolean hasChangedHtml(String uri) {
        boolean hasChanged;
        hasChanged = (uri != null && ! uri.equals(lastBadHtml));
        return hasChanged;
    }

    /**
     * Views are found lazily and cached; onStop nulls some of them so they are looked up again.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setTrackTitle(String title) {
        // The title is stored before any view exists, so it is still saved and restored when the
        // view is missing.
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Makes the row current, then starts it through the service with its index. The item is taken
     * from the adapter, so nothing plays when the adapter has no item at that index or when no
     * service is connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem currentItem = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (currentItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // Auto-play is turned off here because the explicit play intent below starts the
                // chosen track.
                audioService.setAutoPlay(false);

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.veltedor.ringtonayam.extra.TRACK_INDEX", index);

                startService(intent);

                // Clearing titleView makes the next updateSeekBar fetch the new now-playing text.
                titleView = null;
                // If the service is not bound yet, the same play intent is used to bind, and
                // onServiceConnected later refreshes the seek bar; otherwise it is refreshed now.
                if (!serviceBound) {
                    serviceStarting = true;
                    
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void updateSeekBar() {
        // The bar is looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service plays this screen's playlist; otherwise it
            // is shown disabled and nothing else is updated.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Duration and position share one unit, so the duration is used directly as
                    // the bar's maximum and positions as its progress.
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    if (titleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second progress updater only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek; programmatic progress changes from the updater and
                // broadcasts are ignored. The time text follows the drag even when the seek is
                // skipped.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // Play and pause visibility follow the service's playing state once the bar is set
                // up.
                boolean playerState = audioService.isPlaying();
                updatePlayPauseButtons(playerState);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True only when a service is connected, a playlist exists and the service's playlist matches
     * it; every service-directed action above depends on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null) {
            if (playlist != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                return playlist.matches(audioPlaylist);
            }
        }

        return false;
    }

    private void updatePlayPauseButtons(boolean playerState) {
        // Exactly one of play and pause is visible: pause while this playlist is playing, play in
        // all other cases.
        boolean playing = (playerState && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasPhoneService() {
        // Defaults to true when no TelephonyManager is available; PHONE_TYPE_NONE makes it false,
        // which hides the ringtone entry and blocks ringtone setting.
        boolean has = true;
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            int phoneType = telephony.getPhoneType();
            has = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return has;
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        // Before API 23 the write-settings permission is granted at install, so true is returned
        // without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }


        return canWriteSettings;
    }

    /**
     * First step of the ringtone flow when system settings may not be written. The choice is
     * stored, then OK opens the system write-settings screen for this package with request code
     * 50, and onActivityResult resumes the flow from there.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {

        pendingType = ringtoneType;
        this.pendingTrack = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }
        };

        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri must name this app so the settings screen shows its own
                        // toggle.
                        intent.setData(Uri.parse("package:com.veltedor.ringtonayam"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };

        showConfirmDialog(message, dialogClickListener, cancelListener);
    }

    /**
     * Sends the chosen track to SetRingtoneService with its folder and RingtoneManager type. It
     * refuses, with a toast, when external storage is not mounted, when the playlist or track is
     * missing, for live streams, and for ringtones on a device without a phone.
     */
    private void setRingtoneOrSound(int index, int ringtoneType) {
        String externalState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalState)) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }

                if (selectedItem != null) {
                    if (selectedItem.source.isLive()) {
                        String errorMessage = getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.veltedor.ringtonayam.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.veltedor.ringtonayam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.veltedor.ringtonayam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the user-facing name used in the error toasts; only the three RingtoneManager types
     * are accepted, and setRingtoneOrSound is only called with those.
     */
    private String getTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return typeName;
    }

    private static String getEventName() {
        String className = "Audio";
        // Always yields "audio_event".
        String eventName = className.toLowerCase() + "_event";

        return eventName;
    }

    /**
     * Builds the share text for one track. A titled item becomes title, then artist, album and
     * year in parentheses, comma-separated and skipping empty ones, then the uri if the item shows
     * it. Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
     */
    private String describeItem(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            // An untitled item falls back to its uri alone, with no artist or album details; with
            // no uri either the text is empty.
            if (title == null || title.length() == 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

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
            }

            text = title;
        }


        // The result is always wrapped in listening_to, even when the text is empty.
        return getString(R.string.listening_to, text);
    }

    private void savePosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, in which case row 0 is stored.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            // These activity preferences are private to this screen; refreshList reads listIndex
            // back from them.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Installs the playlist in the list: the first call creates the adapter, later calls only swap
     * its playlist. It then scrolls to the saved row and, if a refresh is pending, may auto-start
     * track 0.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio244981));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Auto-start happens only when the service is stopped, or paused on a different list,
            // so a list the service is paused on is not restarted. The pending flag is cleared
            // only once both playlist and service exist.
            if (refreshPending) {
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }

                    refreshPending = false;
                }
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. An empty playlist carrying the id, modes and class name is installed as the
     * manager's current list first, so the service can fill it.
     */
    private void expandPlaylist() {
        Intent playlistServiceIntent = new Intent(
                "com.veltedor.ringtonayam.Audio244981.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio244981_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);
        expander.playlistId = "Audio244981/playlist_723677_591227_244981";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist expanderPlaylist = expander.build();

        Audio244981_PlaylistManager.setCurrentPlaylist(expanderPlaylist);

        playlistServiceIntent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILES_RES_ID", R.array.Audio244981_track_files);
        playlistServiceIntent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio244981_track_titles);
        playlistServiceIntent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio244981_track_descriptions);
        playlistServiceIntent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio244981_track_types);
        playlistServiceIntent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME", "Audio244981_playlist.json");
        // Saving after expanding is requested, which is why the EXPANDED broadcast handler does
        // not call savePlaylist itself.
        playlistServiceIntent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistServiceIntent);

        // Progress stays visible until the EXPANDED broadcast, or an ERROR_EXPANDING status, calls
        // hideRefreshMenu.
        showRefreshMenu();
    }

    /**
     * The playlist to save is passed through the manager's static current playlist, which is set
     * before the SAVE intent so the service finds it when it handles the request.
     */
    private void savePlaylist() {
        Intent playlistServiceIntent = new Intent(
                "com.veltedor.ringtonayam.Audio244981.PlaylistManager.action.SAVE",
                null,
                this,
                Audio244981_PlaylistManager.class);

        playlistServiceIntent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME", "Audio244981_playlist.json");
        Audio244981_PlaylistManager.setCurrentPlaylist(playlist);

        startService(playlistServiceIntent);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise records the request
     * so onCreateOptionsMenu can expand it once the menu is built.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item if present and always clears the deferred request.
     */
    void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * One listener serves both buttons, which tell themselves apart by the which argument; back or
     * outside taps go to the cancel listener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener dialogClickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogClickListener)
                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();

    }

    /**
     * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.veltedor.ringtonayam.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.veltedor.ringtonayam.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background pass that brings each playlist track's cache entry in line with the files and the
     * player: it corrects downloaded flags, starts queued downloads when auto-queue is on, and
     * sets PLAYING, STREAMING, PAUSED or STOPPED. It reports whether anything changed so the rows
     * are redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio244981 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean needsUpdate = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean alwaysVerifyFiles = CachePreferences.isKeepFilesEnabled();
                boolean alwaysUseCurrentTrack = CachePreferences.isAutoQueueEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service is not playing this list, no track counts as current and
                    // every playing or streaming entry is stopped below.
                    if (isPlayingPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    // The loop checks for cancellation on each track, so onStop's cancel ends the
                    // pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isMatch = item.isSameAs(currentItem);

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // An entry marked downloaded keeps that mark only when the
                                // keep-files preference is on and the file is still present;
                                // otherwise the mark is cleared.
                                if (cacheItem.downloaded) {
                                    boolean isDownloaded = false;
                                    if (alwaysVerifyFiles) {
                                        isDownloaded = activity.cachedFileExists(uri);
                                    }

                                    if (!isDownloaded) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        needsUpdate = true;
                                    }
                                }

                                CacheStatus status = cacheItem.status;
                                // Queued entries start downloading when auto-queue is on, but only
                                // for cacheable, non-live tracks.
                                if (alwaysUseCurrentTrack && status == CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (status == CacheStatus.PLAYING || status == CacheStatus.STREAMING) {
                                    // A playing or streaming entry that is not the current track
                                    // of this playlist in the service is marked stopped.
                                    if (!isPlayingPlaylist || !isMatch) {
                                        activity.cacheService.setStatus(uri, CacheStatus.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            }

                            // The current track then gets STREAMING or PLAYING while the service
                            // plays, or PAUSED while it is paused; a stopped player leaves it
                            // unchanged.
                            if (isPlayingPlaylist && isMatch) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheStatus.STREAMING);
                                        needsUpdate = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheStatus.PLAYING);
                                        needsUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheStatus.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded flags are checked; no status
                    // changes are made.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                           if (activity.cacheService.contains(uri)) {
                               CacheItem cacheItem = activity.cacheService.getItem(uri);
                               if (cacheItem.downloaded) {
                                   boolean isDownloaded = false;
                                   if (alwaysVerifyFiles) {
                                       isDownloaded = activity.cachedFileExists(uri);
                                   }

                                   if (!isDownloaded) {
                                       activity.cacheService.setDownloaded(uri, false);
                                       needsUpdate = true;
                                   }
                               }
                            }
                        }
                    }
                }
            }

            // Returned as a boxed Boolean because the task is untyped; onPostExecute unboxes it.
            return new Boolean(needsUpdate);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean needsUpdate = (Boolean) result;
            // Rows are redrawn only if the task was not cancelled and something changed.
            if (! isCancelled() && needsUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Turns player broadcasts into view updates. All of them are ignored unless the service is
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean playbackListFound = isPlayingCurrentPlaylist();

            if (playbackListFound) {
                if ("com.veltedor.ringtonayam.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.veltedor.ringtonayam.extra.STATE");
                    intent.getIntExtra("com.veltedor.ringtonayam.extra.PLAYER_TYPE", 0);

                    // The state extra must name a PlayerState constant, since valueOf is used to
                    // read it.
                    PlayerState playerState = PlayerState.valueOf(stateName);
                    switch (playerState) {
                        // Stopped resets bar and time, shows play, stops blinking and blanks the
                        // title unless it already shows the no_track text.
                        case Stopped: {
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        }
                        // Preparing shows the new title and the pause button and resets the bar to
                        // 0 before any position arrives.
                        case Preparing: {
                            if (audioService != null) {
                                String title = audioService.getNowPlayingText();
                                setTrackTitle(title);
                            }

                            updatePlayPauseButtons(true);

                            // the blinking time view may have been left invisible
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");

                            break;
                        }
                        case Playing: {
                            // Playing calls updateSeekBar, which also restarts the once-a-second
                            // progress updater.
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        }
                        case Paused: {
                            // Paused shows play and starts the blinking time display; the other
                            // states stop it again.
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }

                            break;
                        }
                        default:
                            break;
                    }

                    // Every state change redraws the rows so each one can show its play state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.veltedor.ringtonayam.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position updates from the service move the bar and time directly,
                        // without asking the service again.
                        int position = intent.getIntExtra("com.veltedor.ringtonayam.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.veltedor.ringtonayam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.veltedor.ringtonayam.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows no_track. A new text arriving while stopped
                    // blanks the title instead, unless no_track is already shown.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlayerState() == PlayerState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }

                        }
                    }

                    setTrackTitle(title);
                } else if ("com.veltedor.ringtonayam.broadcast.TRACK_CHANGED".equals(action)) {


                } else if ("com.veltedor.ringtonayam.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.veltedor.ringtonayam.extra.ERROR_MESSAGE");

                    // A player error message replaces the title; an error without a message
                    // changes nothing.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Finishes the manager's asynchronous work: installs loaded or expanded playlists, turns a
     * failed load into an expansion, and ends refresh progress on expansion or its error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.veltedor.ringtonayam.Audio244981.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so it asks whether the service
                // had no list or was playing the old one; only then does it get the new one.
                boolean useServicePlaylist = (audioService != null ?
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) :
                        false);

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list is read from the manager's static current playlist, and the
                // stored repeat and shuffle modes override whatever the file held.
                Playlist loadedPlaylist = Audio244981_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The field is set first, since setPlaylistRestore compares the service's list
                    // with it.
                    setPlaylistRestore(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved straight back through the manager.
                    savePlaylist();

                    if (useServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                    }

                    updateSeekBar();

                    // A service already paused on this list gets the blinking time display, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        boolean playerIsPaused = audioService.getPlayerState() == PlayerState.Paused;
                        if (playerIsPaused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }

                }
            } else if ("com.veltedor.ringtonayam.Audio244981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the list is rebuilt from the resource
                // arrays.
                expandPlaylist();
            }  else if ("com.veltedor.ringtonayam.Audio244981.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as for a loaded list, except that the expansion has already
                // asked the manager to save.
                boolean useServicePlaylist = (audioService != null ?
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) :
                        false);

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio244981_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistRestore(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (useServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Refresh progress ends whether or not a playlist was delivered.
                hideRefreshMenu();
            } else if ("com.veltedor.ringtonayam.Audio244981.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.veltedor.ringtonayam.Audio244981.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus playlistStatus = null;

                String playlistStatusString = intent.getStringExtra("com.veltedor.ringtonayam.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING acts,
                    // by ending the refresh progress that expandPlaylist started.
                    playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
                }

                if (playlistStatus != null) {
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }

            }
        }
    }
}
