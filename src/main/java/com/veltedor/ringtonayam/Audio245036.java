/*
 * Shows a playlist of audio tracks with playback controls and lets the user play, share, cache or
 * inspect a track, or set it as ringtone, notification or alarm sound. The playlist is either
 * built at once from four resource arrays or, when expandable, loaded and expanded by a separate
 * playlist manager service. The manager hands the result back through a static current-playlist
 * slot and a broadcast, and PlaylistManagerReceiver adopts it into the playlist field, the list
 * adapter and the bound audio service. Playback itself runs in a bound audio service whose state
 * broadcasts drive the seek bar, title and play/pause buttons. onStart binds the audio and cache
 * services and registers three receivers, and onStop undoes each of these, so the two must stay
 * paired.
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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.text.format.DateUtils;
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
 * Acts as the click listener for its own control buttons and as both row listeners of
 * AudioListAdapter. refreshTrackList passes this for each role when it creates the adapter, so row
 * taps arrive in onTrackClick and long presses in onTrackContextMenu.
 */
public class Audio245036 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.TrackClickListener,
        AudioListAdapter.TrackMenuListener {
    /**
     * True while the track info dialog is open. It is saved in the bundle, and on recreation it
     * makes onCreate load the playlist with max age 0 and makes onPrepareDialog refill the views.
     * The dialog's OK button and its cancel listener both clear it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState reads it from
     * the live view, and updateTrackInfoViews reapplies it with a posted scrollTo. resetTrackInfo
     * and showTrackInfo set it back to 0, so a new track's info opens at the top.
     */
    int trackInfoScrollY;
    /**
     * These six texts fill the info dialog. InfoListener, ShowInfoRunnable or showTrackInfo set
     * them, and the bundle saves and restores them. A null or empty value hides that row's
     * heading, line and text in updateTrackInfoViews, except the title, which then shows the
     * track_has_no_title string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is to be fetched. It must be set before
     * showDialog(DIALOG_TRACK_INFO_PROGRESS), because onPrepareDialog reads it to choose the
     * lookup; when it is null there, a failure toast is posted instead. It is stored as a
     * parcelable so a pending lookup survives recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task. It is kept so the progress dialog's cancel listener and onDestroy
     * can cancel it with cancel(true).
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream whose metadata fetch reported error code -1 or -3. isNewErrorHtml
     * compares each stream URL against it, so that URL gets no new metadata request and goes
     * straight to the dialog with an empty result. The volatile keyword makes a write from any
     * thread visible to later reads.
     */
    volatile String lastErrorHtml;

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate. The
     * strings serve only as keys, but changing one means a bundle written under the old key no
     * longer yields that value.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Created in onCreate. refreshTrackList attaches the adapter lazily, so getAdapter() returns
     * null until a playlist has been shown, and every caller checks for that.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * A value of -1 means not resolved yet; onCreate fills it from AppHelper, and the share texts
     * pass it on when they fall back to the app name.
     */
    int accentColor = -1;

    /**
     * Toolbar swatch color from onToolbarSwatchReady, also used as the background of the controls
     * bar.
     */
    private int toolbarColor;
    /**
     * Feature switches. onTrackContextMenu adds a long-press entry only when its flag is true, and
     * onContextItemSelected checks the same flag again before it acts. shareMenuEnabled decides
     * whether the toolbar share item is kept.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Name of the shared preferences file that stores the shuffle and repeat modes by enum name.
     * Enum.valueOf throws IllegalArgumentException for a stored name that is not a constant, so
     * renaming a Playlist mode constant affects stored values. LIST_INDEX and PLAYER_STATE are
     * written to getPreferences, the activity's own file, not to this one.
     */
    private static final String PREFERENCES_NAME = "com.veltedor.ringtonayam.AudioActivity";
    private static final String PLAYER_STATE = "playerState";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String LIST_INDEX = "listIndex";

    /**
     * Last text passed to setTrackTitle. It is saved in the bundle, and the service receivers
     * compare it with the no_track string to decide whether a stopped player blanks the title.
     */
    private String statusText;
    /**
     * Records a refresh-spinner request made before the options menu existed. onCreateOptionsMenu
     * starts the spinner once refreshItem has been found, and stopRefreshAnimation clears the
     * flag.
     */
    private boolean startProgressWhenReady;
    /**
     * The toolbar refresh item. It is null before the menu is built and when needRefreshAction is
     * false, and the spinner methods then only update startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it from playlistExpandable,
     * and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when Playlist.isExpandable reports that the resource arrays can be expanded. In that
     * case the list comes from the manager service and Audio245036_playlist.json instead of being
     * built in onCreate, and onStop and onRestart save or reload it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the audio service are ready. The
     * service connection and refreshTrackList check it, and each clears it after it acts.
     */
    private boolean pendingPlaylistSync;

    private static boolean sInitialized = true;

    /**
     * Replaced in onStart with the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Tints for the control icons. applyColorTheme, which onCreate calls, recomputes both from the
     * toolbar theme or the swatch color; activeTint marks enabled or active controls and
     * inactiveTint marks shuffle and repeat when they are off.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * A single toast kept for status messages, so quick toggles change the text of one toast
     * instead of queuing several.
     */
    private Toast statusToast = null;
    /**
     * Content view of the info dialog, inflated in onCreateDialog. It is null until that dialog is
     * first created, and updateTrackInfoViews does nothing while it is null.
     */
    private View trackInfoView;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs it, here the main
     * thread, so runnables posted to it can touch views.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Asks the manager service to load the saved playlist from the JSON file and passes maxAge, in
     * milliseconds, through as an extra. onCreate passes 0 when an info dialog needs the list
     * back, and onCreate and onRestart pass DateUtils.DAY_IN_MILLIS (86,400,000) otherwise. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.veltedor.ringtonayam.Audio245036.PlaylistManager.action.LOAD", null, this, Audio245036_PlaylistManager.class);
        loadIntent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME", "Audio245036_playlist.json");
        loadIntent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Returns "audio_event": the lowercased literal followed by the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Puts a playlist descriptor, carrying the stored shuffle and repeat modes and this class's
     * name, into the manager's static current-playlist slot. It then asks the manager to expand
     * the four resource arrays and save the result to the JSON file. PlaylistManagerReceiver reads
     * the slot back with getCurrentPlaylist after PLAYLIST_EXPANDED, and the refresh spinner
     * started here runs until that broadcast or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.veltedor.ringtonayam.Audio245036.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio245036_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Same playlist id as the fixed build in onCreate, so both paths describe the same list.
        builder.playlistId = "Audio245036/playlist_723677_591227_245036";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // Set before startService. The intent is handled later, so the descriptor is already in
        // the slot when the request is processed.
        Audio245036_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILES_RES_ID", R.array.Audio245036_track_files);
        expandIntent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio245036_track_titles);
        expandIntent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio245036_track_descriptions);
        expandIntent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio245036_track_types);
        expandIntent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME", "Audio245036_playlist.json");
        expandIntent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // If the menu does not exist yet, this only sets startProgressWhenReady, and
        // onCreateOptionsMenu shows the spinner later.
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the static slot and asks the manager to write it to the JSON
     * file. The answer is PLAYLIST_SAVED, which the receiver does nothing with. onStop calls this
     * only for expandable lists and only when no save is already running.
     */
    private void savePlaylistState() {
        Intent saveIntent = new Intent("com.veltedor.ringtonayam.Audio245036.PlaylistManager.action.SAVE", null, this, Audio245036_PlaylistManager.class);
        saveIntent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME", "Audio245036_playlist.json");
        Audio245036_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * On connect, it takes the cache service from the binder, queues loading of
     * Audio245036_cache.dat, and starts a CacheSyncTask to reconcile the cache entries with the
     * playlist and the player. The task's activity field is assigned before execute because the
     * task takes no constructor argument.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder)binder;
            cacheService = (AudioCacheService)sb.serviceReference.get();
            cacheBound = true;
            cacheService.queueLoad("Audio245036_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio245036.this;
            cacheTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing cacheBound lets the next onStart bind again, and onStop skips unbinding.
            cacheBound = false;
            cacheHolder = null;
        }
    };
    private AudioCacheStore cacheHolder;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioService audioService;
	private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * bindRequested is set when bindService is called, and serviceBound is set when the connection
     * arrives. onStart checks both so a bind still in progress is not repeated, and onStop unbinds
     * when either is set, then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The list this screen shows. It is built in onCreate or replaced by the manager's broadcasts,
     * and it stays null until one of those happens, which is why most handlers check it.
     */
    private Playlist playlist;

	/**
	 * On connect, it refreshes the seek bar, then reconciles the two playlists. A service with no
	 * list, or an empty one, takes ours; a service whose list matches ours replaces our field, so
	 * the adapter shows the service's index and states. A service playing a non-matching list is
	 * left alone. The shuffle and repeat icons are then redrawn from the stored preferences.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder sb = (ServiceBinder)binder;
			audioService = (AudioService)sb.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A paused player makes the elapsed-time text blink, the same as a Paused broadcast
            // does.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // startIndex 0 and autoplay off hand the list over without starting playback.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A deferred request to play the first track is carried out here once both sides
                // exist.
                if (pendingPlaylistSync) {
                    playTrack(0);
                    pendingPlaylistSync = false;
                }
            }
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
		}
        @Override
		public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	/**
	 * Turns the audio service's broadcasts into UI updates, but only while the service holds a
	 * list that matches this one; broadcasts about another list are dropped. It is registered in
	 * onStart and unregistered in onStop, so no updates arrive while the activity is stopped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.veltedor.ringtonayam.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.veltedor.ringtonayam.extra.STATE");
                    intent.getIntExtra("com.veltedor.ringtonayam.extra.PLAYER_TYPE", 0);

                    // Enum.valueOf throws IllegalArgumentException for an unknown state name and
                    // NullPointerException when the extra is absent.
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
                    switch (playerState) {
                    case Stopped:
                        // onStop drops the seek bar reference, so it is looked up again here
                        // before it is reset to 0.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop, the title is blanked unless it currently shows the no_track
                        // text, which stays. A null statusText leaves the title unchanged.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            // While preparing, the title shows the service's now-playing text, and
                            // the time restarts at 0:00.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updateSeekBar reads the new duration and position and, since the player
                        // is playing, posts the one-second progress updater.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            // Paused starts the blink of the elapsed time. Stopped, Preparing and
                            // Playing each stop the blink and leave the text visible, because the
                            // timer may have stopped while the text was hidden.
                            progressBlinker.start();
                        }
                        break;
                    }
                    // The rows are redrawn after every state change so the list reflects the new
                    // player state.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.veltedor.ringtonayam.broadcast.POSITION_CHANGED".equals(action)) {
                    // seekBar is null after onStop until updateSeekBar looks it up again, and then
                    // the position is ignored.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.veltedor.ringtonayam.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.veltedor.ringtonayam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.veltedor.ringtonayam.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text becomes no_track. Otherwise a stopped player with a
                    // title other than no_track gets a blank title, which matches what the Stopped
                    // case does.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.veltedor.ringtonayam.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.veltedor.ringtonayam.extra.ERROR_MESSAGE");
                    // The error message replaces the title, and a missing message leaves the title
                    // as it is.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.veltedor.ringtonayam.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.veltedor.ringtonayam.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

	/**
	 * Handles the manager's replies. LOADED and EXPANDED both adopt the playlist left in the
	 * static slot, reapply the stored shuffle and repeat modes, hand it to the audio service
	 * through syncPlaylist and redraw the list. LOADED also saves the list back and restores the
	 * pause blink, and EXPANDED stops the refresh spinner. NOT_LOADED falls back to expanding from
	 * the resource arrays.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.veltedor.ringtonayam.Audio245036.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it describes the old list. It is true
                // when the service holds no list or a list matching the old one, and false when
                // there is no service or it holds a non-matching list, in which case the service
                // is not given the new list here.
                boolean sameAsService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio245036_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The modes from preferences override whatever modes the loaded list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the list back with the modes just applied.
                    savePlaylistState();

                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // After a reload, a paused player on this list resumes the blinking time, as
                    // the service connection does.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.veltedor.ringtonayam.Audio245036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // happens if there is no saved playlist
                expandPlaylist();
            }
            else if ("com.veltedor.ringtonayam.Audio245036.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAsService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Same adoption steps as PLAYLIST_LOADED, except that the list is not saved here,
                // because expandPlaylist already asked the manager to save after expanding.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio245036_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when the slot was empty, so the spinner does not keep running after a
                // failed expansion.
                stopRefreshAnimation();
            }
            else if ("com.veltedor.ringtonayam.Audio245036.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do here
            }
            else if ("com.veltedor.ringtonayam.Audio245036.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect: it stops the spinner started by
                // expandPlaylist. Enum.valueOf throws IllegalArgumentException if the status name
                // is not a PlaylistStatus constant.
                String statusName = intent.getStringExtra("com.veltedor.ringtonayam.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread to bring cache entries in line with the files on disk and with what
     * the audio service is playing, then redraws the list on the main thread if anything changed.
     * It reads the activity's fields directly, so onStop cancels it before unbinding the services
     * it uses.
     */
    final class CacheSyncTask extends AsyncTask<Boolean, Integer, Boolean> {
        Audio245036 activity;

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // Set to true by any change to a cache entry, so a pass that changes nothing does not
            // redraw the list.
            boolean updateList = false;
            if (activity.playlist == null || activity.cacheService == null) {
                // nothing to reconcile without both
            }
            else {
                // Both settings are read once, so the whole pass uses the same values.
                boolean keepFiles = CachePreferences.isKeepFilesEnabled();
                boolean autoDownload = CachePreferences.isAutoQueueEnabled();

                // if the audio service is available
                if (activity.audioService != null) {
                    // When the service plays another list, an empty item is used as the playing
                    // item, and the per-item checks below then rely on samePlaylist being false.
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    AudioItem item;
                    // Cancellation is checked once per item, so a cancelled task stops between
                    // entries.
                    for (int i = 0 ; i < count && !isCancelled() ; ++i) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filePath = item.uri;
                            boolean sameItem = item.isSameAs(playingItem);

                            // if cached
                            if (activity.cacheService.contains(filePath)) {
                                CacheItem cacheItem = activity.cacheService.getItem(filePath);
                                // A downloaded flag is kept only when keepFiles is on and the
                                // cached file still exists. For example, with keepFiles off, every
                                // entry marked downloaded is reset to not downloaded and the list
                                // is redrawn.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = keepFiles &&
                                            activity.cacheService != null &&
                                            filePath != null &&
                                            filePath.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(filePath)).exists();
                                    // clear the downloaded flag unless the file is kept and still exists
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(filePath, false);
                                        updateList = true;
                                    }
                                }

                                CacheItem.CacheStatus status = cacheItem.status;

                                // if auto-download is enabled and track is queued
                                if (autoDownload &&
                                        status == CacheItem.CacheStatus.QUEUED) {
                                    // download track to cache
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                // else if the track is marked as playing but is not the current one
                                else if ((status == CacheItem.CacheStatus.PLAYING ||
                                            status == CacheItem.CacheStatus.STREAMING) &&
                                        (!samePlaylist || !sameItem)) {
                                    // set the status to stopped
                                    activity.cacheService.setStatus(filePath, CacheItem.CacheStatus.STOPPED);
                                    updateList = true;
                                }
                            }
                            // if in same playlist, make sure the status of current track is accurate
                            if (samePlaylist && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(filePath, CacheItem.CacheStatus.STREAMING);
                                        updateList = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(filePath, CacheItem.CacheStatus.PLAYING);
                                        updateList = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(filePath, CacheItem.CacheStatus.PAUSED);
                                    updateList = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // mark files as not downloaded unless they are kept and still exist
                    int count = activity.playlist.size();
                    AudioItem item;
                    for (int i = 0 ; i < count && !isCancelled() ; ++i) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filePath = item.uri;

                            // if cached
                            if (activity.cacheService.contains(filePath) && activity.cacheService.getItem(filePath).downloaded) {
                                boolean fileExists = keepFiles &&
                                        activity.cacheService != null &&
                                        filePath != null &&
                                        filePath.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(filePath)).exists();
                                if (!fileExists) {
                                    activity.cacheService.setDownloaded(filePath, false);
                                    updateList = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(updateList);
        }

        @Override
        protected void onPostExecute(Boolean updateList) {
            if (!isCancelled()) {
                // Redraws only when the pass changed something and the list view still exists.
                if (updateList && !isCancelled() && activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private CacheSyncTask cacheTask;

    /**
     * True only when the service exists, this screen has a playlist, and the two lists match. The
     * controls use it to choose between commanding the service and moving the local index.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * From Android 6.0 (API 23), changing system sounds needs the user's write-settings grant,
     * which Settings.System.canWrite reports. Earlier versions take the grant from the manifest,
     * so the check returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First step of setting a sound when the write-settings grant is missing. It stores the action
     * and track, then asks the user. OK opens the system screen for this package, and the answer
     * returns to onActivityResult with WRITE_SETTINGS_RESULT_CODE, which goes on to
     * requestStoragePermission. Cancel, back or any other button clears the pending values.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.veltedor.ringtonayam"));
                        startActivityForResult(intent, WRITE_SETTINGS_RESULT_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. Back or an
     * outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Storage step of setting a sound. If storage permission is already held, it starts the
     * set-ringtone work at once and clears the pending values. Otherwise it asks the system, first
     * showing an explanation when the system advises one. The request code is the action constant
     * (1, 2 or 3), which onRequestPermissionsResult maps back; for example, ALARM_SETTINGS (3) on
     * track 5 ends in startSetRingtone(5, TYPE_ALARM).
     */
    private void requestStoragePermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Maps menu actions to ringtone types. NOTIFICATION_SETTINGS and TYPE_NOTIFICATION are
            // both 2, but ALARM_SETTINGS is 3 while TYPE_ALARM is 4, so the two sets of constants
            // cannot be used in place of each other.
            switch (type) {
            case RINGTONE_SETTINGS:
                startSetRingtone(pendingPermissionTrack, TYPE_RINGTONE);
                break;
            case NOTIFICATION_SETTINGS:
                startSetRingtone(pendingPermissionTrack, TYPE_NOTIFICATION);
                break;
            case ALARM_SETTINGS:
                startSetRingtone(pendingPermissionTrack, TYPE_ALARM);
                break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio245036.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
        } else {
            // No explanation needed, we can request the permission.

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
        }
    }

    /**
     * Display rotation captured in onCreate, or -1 when no display was returned.
     */
    int initialRotation = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and wires the buttons, then restores saved state. It then either has the
     * manager load the expandable playlist or builds the fixed list from resources and shows it.
     * When the manager is already loading, for example after a rotation, no second load starts;
     * only the refresh action and spinner are restored, and the result arrives through the
     * receiver that onStart registers.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setToolbarTitle(R.string.Audio245036_activity_title);
        // The stub is replaced by the music_controls layout. NO_ID lets the inflated layout keep
        // its own root id, and a failed inflate hides the stub.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View controls = viewStub.inflate();
            if (controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are kept in fields because updatePlayPauseButtons toggles them often. The
        // null checks let a layout without one of these buttons still work.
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleBtn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setOnClickListener(this);
        }

        ImageButton repeatBtn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }

        trackList = (RecyclerView)findViewById(R.id.recycler);

        // The list's own size does not depend on its rows, so adapter changes do not make the
        // RecyclerView lay itself out again.
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppHelper.getAccentColor(this);
        }

        // True only when a track info lookup was pending. Together with showingTrackInfo, it makes
        // the load below use max age 0.
        boolean hasSavedState = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean(SHOWING_TRACK_INFO);
            lastErrorHtml = bundle.getString(LAST_BAD7_HTML);
            trackInfoItem = (AudioItem) bundle.getParcelable(GETTING_TRACK_INFO);
            startProgressWhenReady = bundle.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = bundle.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(PLAYLIST_IS_EXPANDABLE);
            if (trackInfoItem != null) {
                hasSavedState = true;
            }
            trackInfoTitle = bundle.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = bundle.getString(STATUS_TEXT);
            // Restores the title before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
        }

        pendingPlaylistSync = false;
        // No new load starts while the manager is still loading, which avoids two loads of one
        // file.
        if (!Audio245036_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio245036_track_types,
                    R.array.Audio245036_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // An info dialog being restored needs the list at once, so it passes 0; otherwise
                // one day (86,400,000 ms) is passed as the max age.
                if (showingTrackInfo || hasSavedState) {
                    loadPlaylist(0L);
                }
                else {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            }
            else {
                // For a list that cannot be expanded, the list comes straight from the four
                // resource arrays with the stored modes and is shown at once, without the manager
                // service.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio245036/playlist_723677_591227_245036";
                builder = builder.withResources(this,
                        R.array.Audio245036_track_files,
                        R.array.Audio245036_track_titles,
                        R.array.Audio245036_track_descriptions,
                        R.array.Audio245036_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();

                refreshTrackList();
            }
        }
        else {
            // on a fresh start, offer the refresh action if the playlist can be expanded
            if (bundle == null) {
                // Only a fresh start computes expandability here; a recreated activity keeps the
                // values it read from the bundle.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio245036_track_types,
                        R.array.Audio245036_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio245036_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, adContainerLayout);

        WindowManager windowService = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // The value -1 means the tints come from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * The stored preference wins, and when nothing is stored the default is OFF. Only when no mode
     * was read does the method fall back to the playlist's mode, then the service's, then OFF.
     * Enum.valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
     * Resolved the same way as getRepeatMode: the stored SHUFFLE_MODE-style preference under
     * PLAYLIST_MODE first, with SEQUENTIAL as default; then, only when nothing was read, the
     * playlist, the service, and SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Binds both services and registers three receivers each time the activity becomes visible;
     * onStop undoes each step. Bind results come later through the connection callbacks, which
     * hand the playlist to the audio service and start the cache sync.
     */
    @Override
	protected void onStart() {
		super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service if not already bound
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.veltedor.ringtonayam.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.veltedor.ringtonayam.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.veltedor.ringtonayam.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null. onStop sets the field back to
        // null, so registration and unregistration stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.veltedor.ringtonayam.broadcast.STATE_CHANGED");
            iFilter.addAction("com.veltedor.ringtonayam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.veltedor.ringtonayam.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.veltedor.ringtonayam.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.veltedor.ringtonayam.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, iFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.veltedor.ringtonayam.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.veltedor.ringtonayam.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, iFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.veltedor.ringtonayam.Audio245036.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.veltedor.ringtonayam.Audio245036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.veltedor.ringtonayam.Audio245036.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.veltedor.ringtonayam.Audio245036.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.veltedor.ringtonayam.Audio245036.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, iFilter);
            }
        }

		// Before the audio service connects, this only disables the seek bar; the connection
		// callback calls it again.
		updateSeekBar();
	}

    /**
     * Order matters here. The playlist is saved first. The cache task is cancelled before its
     * service is unbound, so it stops reading cacheService. The services are unbound, the blink is
     * stopped, and the receivers are unregistered. Finally the cached views are dropped so they
     * are looked up again.
     */
    @Override
	protected void onStop() {
		super.onStop();

        // Skipped while a save is already running, so two saves of one file are not started.
        if (playlistExpandable && !Audio245036_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }

        // cancel(true) interrupts the background pass, and the loop also checks isCancelled once
        // per item.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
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

        // Without a title view, the next updateSeekBar sets the title from the service again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();

	}

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Saves the info dialog state and the title. The scroll position is read from the live view
     * only while the dialog is showing; otherwise the key is left out, and onCreate then reads 0.
     */
    @Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        bundle.putString(LAST_BAD7_HTML, lastErrorHtml);
        bundle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        bundle.putString(TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        bundle.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        bundle.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        bundle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(STATUS_TEXT, statusText);
	}

    @Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

    // fills in the track info dialog, or starts loading the info for the progress dialog
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // A shown info dialog is refilled from the saved fields, for example after a rotation
        // recreates it.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                updateTrackInfoViews();
            }
        }
        else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Chooses how to read track info: stream metadata for streams, an asset file
            // descriptor for bundled assets, and a file fetch for everything else. A null
            // trackInfoItem dismisses the progress dialog and says the info could not be fetched.
            if (trackInfoItem != null) {
                final AudioItem item = trackInfoItem;
                if (item.source.isLive()) {
                    // Only a URL that differs from lastErrorHtml is queried. A URL that last
                    // failed with code -1 or -3 goes straight to the dialog with an empty result,
                    // which shows only the item's title and description.
                    if (isNewErrorHtml(item.uri)) {
                        trackInfoItem = item;
                        MetadataFetchTask.Listener listener = new TrackListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                }
                else {
                    // not a stream: read the info from the audio file
                    trackInfoItem = item;
                    // Files use the tag reader, and InfoListener puts the tags into the dialog.
                    InfoCallback listener = new InfoListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        AssetManager assets;
                        String filePath;
                        try {
                            assets = getAssets();
                            filePath = item.uri;
                            // Assets live under the playlist's folder when it has one. For
                            // example, folder "tones" and uri "a.mp3" open "tones/a.mp3", and an
                            // empty folder opens "a.mp3".
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }
                            // AssetManager.openFd works only for assets stored uncompressed;
                            // otherwise it throws, and the catch below runs.
                            AssetFileDescriptor lFileDescriptor =
                                    assets.openFd(filePath);
                            task.execute(new AssetFileDescriptor[]{lFileDescriptor});
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the dialog falls back to the item's
                            // own title and description. This is posted so it runs after
                            // onPrepareDialog returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new ShowInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        // Anything that is neither a stream nor an asset is read by uri with the
                        // file task.
                        FileFetchTask task = new FileFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else if (mainHandler != null) {
                // Posted like the asset fallback, so the failure is handled after onPrepareDialog
                // returns.
                mainHandler.post(new InfoFailedRunnable(this));
            }
        }
	}

    /**
     * Receives a stream's metadata result and hands it to showTrackInfo with the item it was asked
     * about.
     */
    final class TrackListener implements MetadataFetchTask.Listener {
        final Audio245036 activity;
        final AudioItem item;

        TrackListener(Audio245036 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(DownloadResult result) {
            activity.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String url, int code) {
            // Only codes -3 and -1 store the URL in lastErrorHtml. Other codes are ignored.
            switch (code) {
                case -3:
                case -1:
                    activity.lastErrorHtml = url;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fills the dialog from a file's tags. The title and description come from the playlist item,
     * and artist, album and year come from the tags, or are empty when no info came back. The
     * server-status text is empty for files.
     */
    final class InfoListener implements InfoCallback {
        final Audio245036 activity;
        final AudioItem item;

        InfoListener(Audio245036 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onInfo(TrackInfo info) {
            // The progress dialog goes first. resetTrackInfo then clears the task, the item and
            // the scroll offset, so the new dialog opens at the top. The views are filled before
            // showDialog because a dialog created earlier is reused; onPrepareDialog fills them
            // again since showingTrackInfo is true by then.
            activity.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            activity.resetTrackInfo();
            activity.trackInfoTitle = item.title;
            if (info != null) {
                activity.trackInfoArtist = info.artist;
                activity.trackInfoAlbum = info.album;
                activity.trackInfoYear = info.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.updateTrackInfoViews();
            activity.showingTrackInfo = true;
            activity.stopRefreshAnimation();
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Used when an asset cannot be opened. It takes the same steps as InfoListener but has no tag
     * data, so artist, album and year are empty.
     */
    final class ShowInfoRunnable implements Runnable {
        final Audio245036 activity;
        final AudioItem item;

        ShowInfoRunnable(Audio245036 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            activity.resetTrackInfo();
            activity.stopRefreshAnimation();
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.updateTrackInfoViews();
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted by onPrepareDialog when no item is waiting for a lookup.
     */
    final class InfoFailedRunnable implements Runnable {
        final Audio245036 activity;

        InfoFailedRunnable(Audio245036 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Closes the progress dialog, then tells the user that track info could not be fetched.
            activity.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            Toast.makeText(activity, R.string.unable_to_get_track_info,
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fills the info dialog from the six trackInfo fields, when its view exists.
     */
    void updateTrackInfoViews() {
        if (trackInfoView != null) {
            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                // An empty or missing title shows the track_has_no_title string instead of a
                // blank.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleView.setText(trackInfoTitle);
                }
                else {
                    titleView.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each optional field hides its heading, divider line and text together when empty,
            // and shows all three when set, so no row is left half shown.
            if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            }
            else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            }
            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
            }
            else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumView != null) {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            }
            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() == 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            }
            else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            }
            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
            }
            else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            }
            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
            }
            else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null) {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);

                    // The scroll restore is posted so it runs after the new text has been laid
                    // out; ScrollView.scrollTo limits the offset to the content height it has at
                    // that moment. It is applied only when there is a description to show.
                    final ScrollView svView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (svView != null) {
                        svView.post(new Runnable() {
                            public void run() {
                                svView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Forgets the finished lookup, so the next info dialog starts at the top.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
        trackInfoScrollY = 0;
    }

	/**
	 * Switches the elapsed-time text between visible and invisible each time the timer runs it,
	 * which marks a paused player. blinkVisible flips only when the view exists. Code that stops
	 * the timer also makes the view visible again, because it may stop while the text is hidden.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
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
	 * Copies the service's position into the seek bar and the elapsed time, and posts itself again
	 * after 1000 ms while the service is playing; once playback stops, no further post follows. A
	 * position of -1 shows 0:00, and ProgressBar.setProgress limits -1 to the bar's minimum.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Posting through the seek bar runs the next update on the main thread.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
		}
	};

	/**
	 * Looks the seek bar up again and disables it unless the service plays this list. Otherwise it
	 * copies the maximum, the position and both time labels from the service and, while the
	 * service plays, starts the updater. For example, duration 185000 ms and position 61000 give
	 * max 185000 and progress 61000, with TimeFormatter producing both labels, and -1 from either
	 * call shows 0:00.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
			}
			else {
				seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set here only when no title view is held, which is the case
                    // after onStop and after playTrack clears it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
					int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
					int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
                }
                else {
                    seekBar.setProgress(0);
                }
				// The listener is set again on every call. Only user drags seek, and only while
				// the service plays this list; the time label follows a drag whenever a service
				// exists.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
						    }
						}
					}
                    @Override
					public void onStartTrackingTouch(SeekBar bar) {
					}
                    @Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
                updatePlayPauseButtons(audioService.isPlaying());
            }
		}
	}

    /**
     * Shows exactly one of the play and pause buttons. Pause shows only when isPlaying is true and
     * the service holds this list, and play shows otherwise. For example, a service playing a
     * non-matching list leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean visible = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the audio service without losing its place. If
     * the service already holds a different playlist, one that fails matches, the method
     * returns early and the service keeps playing its own list. Both callers assign the
     * field playlist to the argument before calling, so playlist and newPlaylist are the same
     * object there.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a list; the list is handed over later by the
        // connection callback.
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            Playlist.reset();
            // When the service list is the field playlist, the index search is skipped and only
            // the player state is copied.
            if (!servicePlaylist.isSameAs(playlist)) {
                if (!servicePlaylist.matches(newPlaylist)) {
                    return;
                }
                // For example, if the service's current item sits at index 4 in its own list but
                // at 6 in the new one, the item at 4 does not match, indexOf finds 6, and the new
                // list's current index becomes 6.
                int currentIndex = servicePlaylist.getCurrentIndex();
                // The service's own index is trusted only when the new list's item at that index
                // is the item the service says is current. Otherwise the current item is searched
                // for in the new list, first as an item and then by its path. If neither search
                // finds it, or the service has no current item, the index becomes -1.
                if (currentIndex == -1 ||
                        !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    // find where the service's current item is in the new playlist
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentIndex = newPlaylist.indexOf(currentItem);
                        if (currentIndex == -1) {
                            currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    else {
                        currentIndex = -1;
                    }
                }
                // An index of -1 or one outside the list leaves the new list's own current index
                // unchanged.
                if (newPlaylist.isValidIndex(currentIndex)) {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }
            newPlaylist.playerState = audioService.getPlayerState();
        }
        // Also reached when the service had no list at all, in which case it simply takes the new
        // one.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Attaches an adapter on first use or gives the existing one the new list, then scrolls to the
     * first visible row saved by savePlaybackState, or to 0 when none was saved.
     */
    private void refreshTrackList() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio245036));
            }
            else {
                AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Starts track 0 only if the service is stopped, or paused on a different list. A
            // paused matching list is left for the user to resume.
            if (pendingPlaylistSync && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                pendingPlaylistSync = false;
            }
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // True when the device reports a telephony radio. A missing TelephonyManager also counts
        // as true, so only a reported PHONE_TYPE_NONE returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        // With title "Song" and a remote item at "http://host/a.mp3", the text is
        // listening_to("Song") followed by " http://host/a.mp3". When nothing applies, the app
        // name is used.
        case R.id.share:
            {
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildTrackLabel(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppHelper.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                handled = true;
            }
        	break;
        case R.id.stop:
            // The stop action and the service class both come from the bound instance, so nothing
            // is sent before the service connects, but the item still counts as handled.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before the list is rebuilt, so refreshTrackList can
            // return to it when the expanded list arrives.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            // handled stays false for both shuffle items, so the base class's
            // onOptionsItemSelected also runs for them.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            // Repeat choices take effect only when a playlist exists; otherwise the item is passed
            // to the base class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.goto_current_track:
            // Scrolls to the service's track only when the service plays this list and has a
            // track; any other case shows a toast and still counts as handled.
            if (isPlayingThisPlaylist() && audioService.hasTrack()) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
       }
       return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon, and stores the enum name
     * with commit, which writes synchronously. The menu passes null, so it shows no toast, while
     * the repeat button passes the text to show.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showStatusToast(statusMessage);
        }
    }

    /**
     * OFF and any other mode use the plain repeat icon with inactiveTint, ONE_TRACK uses the
     * repeat-one icon, and ALL_TRACKS uses the plain icon. Both active modes end up tinted with
     * activeTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The activity's list is reshuffled every time shuffle is turned on. The service's list is
     * reshuffled only when sharesOrderWith reports false against it. Turning shuffle off changes the
     * mode only and does not restore any order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // With no playlist, alreadyShuffled is false, so turning shuffle on reshuffles the
            // service's list.
            boolean alreadyShuffled = playlist != null ? servicePlaylist.sharesOrderWith(playlist) : false;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && !alreadyShuffled) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);
        // All rows are redrawn because the displayed order of the list may have changed.
        if (trackList.getAdapter() != null) {
            trackList.getAdapter().notifyDataSetChanged();
        }
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showStatusToast(statusMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and changes only its tint to activeTint. SEQUENTIAL and
     * any other mode restore the shuffle icon with inactiveTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request in startProgressWhenReady, and onCreateOptionsMenu acts on it.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a request that was still waiting for the menu, so a spinner stopped early does
     * not appear later.
     */
    void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Each time the menu opens, it checks the submenu entries that match the stored modes. A
     * repeat mode other than the three known ones falls into default, which shares the OFF entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu menuHolder = shuffleItem.getSubMenu();
            if (menuHolder != null) {
                int menuResId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem menuItem = menuHolder.findItem(menuResId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu menuHolder = repeatItem.getSubMenu();
            if (menuHolder != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuResId;
                switch (repeatMode) {
                default:
                case OFF:
                    menuResId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    menuResId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuResId = R.id.repeat_mode_all;
                    break;
                }

                MenuItem menuItem = menuHolder.findItem(menuResId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the toolbar menu. The share item is shown as an action with its icon, or removed when
     * shareMenuEnabled is false. The refresh item is kept only when needRefreshAction is true, and
     * a spinner requested before the menu existed starts now that the item is found.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem itm = menu.findItem(R.id.share);
            if (itm != null) {
                itm.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (itm != null) {
                    itm.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itm.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
	}

    /**
     * Builds the long-press menu for one row. Each entry's group id is the action constant and its
     * item id is the row position, which onContextItemSelected reads back. For example, a long
     * press on row 3 on a phone with ringtones enabled adds an entry with group 1 and id 3.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both its flag and a telephony radio, since a device without
            // a phone has no ringtone to set.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(RINGTONE_SETTINGS, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_SETTINGS, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_SETTINGS, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_TRACK, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Maps TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4) to display names used in
     * the toast texts. Any other value throws IllegalArgumentException, so callers must pass one
     * of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeText = null;
        switch (ringtoneType) {
        case TYPE_RINGTONE:
            ringtoneTypeText = getString(R.string.ringtone);
            break;
        case TYPE_NOTIFICATION:
            ringtoneTypeText = getString(R.string.notification_sound);
            break;
        case TYPE_ALARM:
            ringtoneTypeText = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeText;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio245036_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Uses the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A toolbarColor of -1 keeps the current controls background. trackColor is passed on to
     * applyColorTheme, where -1 means the tint comes from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int trackColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyColorTheme(trackColor);
    }

    /**
     * activeTint comes from trackColor, or from the toolbar theme's control color when trackColor
     * is -1 and the theme attribute resolves. inactiveTint is activeTint blended with that theme,
     * or equals activeTint when no theme resolves. The playback buttons and texts get activeTint,
     * and shuffle and repeat get inactiveTint until their icon methods recolor them.
     */
    private void applyColorTheme(int trackColor) {
        if (trackColor == -1) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeTint = ThemeUtils.readControlColor(ThemeUtils.themeFor(this, theme));
            }
        }
        else {
            activeTint = trackColor;
        }
        inactiveTint = activeTint;
        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveTint = ThemeUtils.blendColor(ThemeUtils.themeFor(this, theme), activeTint);
        }

        ImageView playBtn = (ImageView)findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBtn = (ImageView)findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeTint);
        }
        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(activeTint);
        }
        ImageView rewindBtn = (ImageView)findViewById(R.id.prev);
        if (rewindBtn != null) {
            rewindBtn.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView forwardBtn = (ImageView)findViewById(R.id.next);
        if (forwardBtn != null) {
            forwardBtn.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleBtn = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatBtn = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeView = (TextView)findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(activeTint);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and that a ringtone has a phone. The first
     * failing check shows a toast, several of them naming the sound type. When all pass, it hands
     * the item, the playlist folder and the type to SetRingtoneService, whose RINGTONE_SET or
     * ERROR broadcast reaches SetRingtoneReceiver.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        String extStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else if (audioItem.source.isLive()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            }
            else if (!hasPhoneService() && ringtoneType == TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
                // start set ringtone service
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.veltedor.ringtonayam.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.veltedor.ringtonayam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.veltedor.ringtonayam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
        }
    }

    /**
     * Dialog ids for showDialog. DIALOG_TRACK_INFO_PROGRESS shares the value 3 with
     * ALARM_SETTINGS, but dialog ids and menu groups are separate id spaces.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Context menu group ids. RINGTONE_SETTINGS, NOTIFICATION_SETTINGS and ALARM_SETTINGS are also
     * the permission request codes used by requestStoragePermission.
     */
    private static final int RINGTONE_SETTINGS =    1;
    private static final int NOTIFICATION_SETTINGS =2;
    private static final int ALARM_SETTINGS =       3;
    private static final int SHARE_TRACK =          4;
    private static final int TRACK_INFO =           6;
    private static final int DOWNLOAD_TO_CACHE =    11;
    private static final int STREAM_TO_CACHE =      12;
    private static final int CANCEL_DOWNLOAD =      13;
    private static final int PLAY_SELECTED_ITEM =   14;
    private static final int DOWNLOAD_SELECTED_ITEM = 15;
    private static final int STOP_SELECTED_ITEM =   16;
    private static final int CANCEL_SELECTED_ITEM = 17;
    private static final int RESTART_SELECTED_ITEM = 18;
    private static final int DELETE_FROM_CACHE =    19;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int WRITE_SETTINGS_RESULT_CODE = 50;
    /**
     * Sound types passed to SetRingtoneService and getRingtoneTypeName.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;

    /**
     * The item id is the row position set in onTrackContextMenu, and -1 sends the item to the base
     * class. The group id picks the action. An unknown group returns the base class's answer
     * directly, while a known group reports handled even when its flag or null checks stop it from
     * acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Setting a sound is a chain: write-settings grant, then storage permission, then
                // the service. Each step may wait for the user and resumes in onActivityResult or
                // onRequestPermissionsResult, using the pending fields.
                case RINGTONE_SETTINGS:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(RINGTONE_SETTINGS, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(RINGTONE_SETTINGS, trackIndex);
                        }
                    }
                    break;
                case NOTIFICATION_SETTINGS:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(NOTIFICATION_SETTINGS, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(NOTIFICATION_SETTINGS, trackIndex);
                        }
                    }
                    break;
                case ALARM_SETTINGS:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ALARM_SETTINGS, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(ALARM_SETTINGS, trackIndex);
                        }
                    }
                    break;
                case SHARE_TRACK:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String msg = buildTrackLabel(audioItem);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, AppHelper.getAppName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // trackInfoItem must be set before showDialog, because onPrepareDialog
                            // reads it to start the lookup.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case DOWNLOAD_TO_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            // if service is bound then we can just call the download() method
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                // send intent to initiate cache downloading
                                Intent downloadIntent = new Intent("com.veltedor.ringtonayam.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.veltedor.ringtonayam.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.veltedor.ringtonayam.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case STREAM_TO_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            // if service is bound then we can just call the download() method
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else {
                                // send intent to initiate cache downloading
                                Intent downloadIntent = new Intent("com.veltedor.ringtonayam.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.veltedor.ringtonayam.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.veltedor.ringtonayam.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; there is no intent fallback, so
                    // nothing happens while it is unbound.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case PLAY_SELECTED_ITEM:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case DOWNLOAD_SELECTED_ITEM:
                    // Does the same as PLAY_SELECTED_ITEM: the track is played through the audio
                    // service.
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case STOP_SELECTED_ITEM:
                    // Sends the service's pause action. It acts only when the service holds this
                    // playlist and isCurrentIndex accepts the index.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case CANCEL_SELECTED_ITEM:
                    // Like STOP_SELECTED_ITEM, but it sends the stop action instead of pause.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // When this playlist is in the service and isCurrentIndex accepts the index, the
                // service seeks to 0 and the cached progress is reset. Otherwise only the cached
                // progress is reset, if the cache service is connected.
                case RESTART_SELECTED_ITEM:
                    if (audioService != null && playlist != null) {
                        boolean update = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            update = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            update = true;
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case DELETE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // if service is bound then we can just call the deleteCachedFile() method
                            if (cacheService != null) {
                                // Deleting works the same way as downloading: a direct call when
                                // the service is bound, otherwise a DELETE intent carrying the
                                // uri.
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                // send intent to delete the cached file
                                Intent deleteIntent = new Intent("com.veltedor.ringtonayam.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.veltedor.ringtonayam.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands the activity's playlist to the service first, then starts at the
                // playlist's current index, or at 0 when there is no playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        intent.putExtra("com.veltedor.ringtonayam.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.veltedor.ringtonayam.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                    break;
                // If the service plays this list, it gets the rewind action; otherwise only the
                // local index moves and the rows are redrawn, without starting playback.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getRewindAction(), null,
                            this, audioService.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    // Mirrors prev: the service gets the skip action, or the local index advances
                    // with AdvanceReason.MANUAL.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getSkipAction(), null,
                            this, audioService.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
                    // new state.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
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
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Coming back from stopped, an expandable list is refreshed according to the manager's saved
     * status: EXPANDED expands again, SAVED loads with a one-day max age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistState = Audio245036_PlaylistManager.getSavedStatus(this);
            if (playlistState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistState == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position and player state are stored on every pause, so refreshTrackList can
        // restore them later.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION). With a
     * playlist, it also stores the player state's name and the current index under "currentTrack".
     * refreshTrackList reads LIST_INDEX back to restore the scroll position.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            final int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = position == RecyclerView.NO_POSITION ? 0 : position;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called by TrackListener with stream metadata, or by onPrepareDialog with an empty result for
     * a URL that failed before. The fields are cleared at once and the dialog work is posted, so
     * views are touched on the main thread whichever thread calls it. With real data, the stream's
     * description is placed two line breaks below the title, and the status text lists server
     * state, listeners, peak, maximum and bitrate, one per line.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String nl = System.getProperty("line.separator");
                        if (result.getDescription().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + result.getDescription();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A serverStatus of 0 reads as offline and any other value as online.
                        trackInfoShoutcast = (result.serverStatus != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) +
                                nl + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                nl + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                nl + getString(R.string.metadata_max_listeners, result.maxListeners) +
                                nl + getString(R.string.metadata_bitrate, result.bitrate);
                    }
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
     * Returns false for a null path or one equal to lastErrorHtml. For example, after onError(url,
     * -1) sets lastErrorHtml to url, the next info request for that url skips the fetch.
     */
    private boolean isNewErrorHtml(String path) {
        return path != null && !path.equals(lastErrorHtml);
    }

    /**
     * Moves the list's current index, hands the list to the service and sends play with the
     * position. Nothing is sent unless the adapter returns an item at that position and the
     * service exists. If the service is not yet bound, the same intent is used to bind; otherwise
     * the seek bar is refreshed at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.veltedor.ringtonayam.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the title view makes updateSeekBar set the title from the service's new
            // track.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private DialogInterface.OnClickListener trackInfoListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
        }
    };

    private DialogInterface.OnCancelListener trackInfoCancelListener =  new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
        }
    };

    /**
     * The activity creates each dialog once per id and reuses it until removeDialog is called. The
     * info dialog's view is inflated here and filled later by updateTrackInfoViews. Cancelling the
     * progress dialog cancels the lookup and removes the dialog, so the next request builds a new
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, trackInfoListener)
                    .setOnCancelListener(trackInfoCancelListener)
                    .create();
            }
            break;
            case DIALOG_TRACK_INFO_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running lookup is cancelled; with no task there is nothing to
                        // stop.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
            }
            break;    
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A lookup still running is cancelled so it does not post to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    private void setTrackTitle(String trackTitle) {
        // The text is recorded even when no view is found, so it can still be saved and compared
        // by the receivers.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTime(String trackTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(trackTime);
        }
    }

    private void setTotalTime(String trackTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(trackTime);
        }
    }

    /**
     * For example, title "Song" with empty artist, album "Best" and year "1999" gives "Song (Best,
     * 1999)", and with artist "A" as well it gives "Song (A, Best, 1999)". An untitled item with
     * uri "a.mp3" gives just "a.mp3", and a null item gives an empty name; each result is wrapped
     * in listening_to.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackDisplayName = "";
        if (item != null) {
            trackDisplayName = item.title;
            if (trackDisplayName != null && trackDisplayName.length() > 0) {
                String artistName = item.artist;
                String albumTitle = item.album;
                String metadataYear = item.year;
                boolean haveArtist = artistName != null && artistName.length() > 0;
                boolean haveAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean haveYear = metadataYear != null && metadataYear.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    trackDisplayName += " (";
                    if (haveArtist) {
                        trackDisplayName += artistName;
                        if (haveAlbum) {
                            trackDisplayName += ", " + albumTitle;
                        }
                        if (haveYear) {
                            trackDisplayName += ", " + metadataYear;
                        }
                    }
                    else if (haveAlbum) {
                        trackDisplayName += albumTitle;
                        if (haveYear) {
                            trackDisplayName += ", " + metadataYear;
                        }
                    }
                    else if (haveYear) {
                        trackDisplayName += metadataYear;
                    }
                    trackDisplayName += ")";
                }
                // The web address is appended only when the item has a title. Untitled items
                // already show the path.
                if (item.showsUri()) {
                    if (trackDisplayName.length() > 0) {
                        trackDisplayName += " ";
                    }
                    trackDisplayName += item.uri;
                }
            }
            else {
                if (item.uri != null && item.uri.length() > 0) {
                    trackDisplayName = item.uri;
                }
                else {
                    trackDisplayName = "";
                }
            }
        }

        return getString(R.string.listening_to, trackDisplayName);
    }

    /**
     * Empty or null messages are skipped. Otherwise the one toast is created on first use and
     * reused by setting new text.
     */
    private void showStatusToast(String statusMessage) {
        if (statusMessage != null && statusMessage.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(statusMessage);
                statusToast.show();
            }
        }
    }

    /**
     * The visibility the blink timer applies on its next tick; it flips after each tick.
     */
    boolean blinkVisible = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen. Without the grant, the pending action is
        // dropped; with it, the chain continues to the storage step, but only if an action and a
        // track are still pending.
        if (requestCode == WRITE_SETTINGS_RESULT_CODE) {
            if (!canWriteSettings()) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
            else if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request codes are the action constants 1 to 3 from requestStoragePermission, and the
        // first result tells whether storage access was granted. An empty results array, which the
        // system returns for an interrupted request, does nothing. The pending values are cleared
        // afterwards for every request code.
        switch (requestCode) {
            case RINGTONE_SETTINGS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SETTINGS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SETTINGS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionTrack, TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
