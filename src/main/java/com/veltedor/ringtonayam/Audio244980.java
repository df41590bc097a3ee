/*
 * Runs a screen that lists one audio playlist, drives playback through the bound AudioService, and
 * lets the user set a track as ringtone, notification or alarm sound. The list is either built at
 * once from resource arrays or, when Playlist.isExpandable says so, loaded from or expanded into a
 * JSON file by Audio244980_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into a
 * new playlist for the adapter and the service. Player state arrives two ways: onServiceConnected
 * and updateSeekBar read the service directly, while AudioServiceReceiver reacts to its state,
 * position, text and error broadcasts. onStart binds the player and cache services and registers
 * the receivers, and onStop undoes all of it, so service and view fields are checked for null
 * before use. Shuffle and repeat modes persist in a private preferences file and are copied onto
 * both the activity's and the service's playlist.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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
 * Serves as click listener for the control buttons and as AudioListAdapter's row-click and
 * context-menu listener, so the adapter calls onTrackClick and onTrackContextMenu with a row
 * position that every handler here treats as a playlist index.
 */
public class Audio244980 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    /**
     * These three values are both the sound type kept in pendingPermissionType and the request
     * code given to requestPermissions, so onRequestPermissionsResult can map the code straight
     * back to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private static final int FILE_SAVE_PERMISSION_REQUEST_TYPE_RINGTONE = 1;
    private static final int FILE_SAVE_PERMISSION_REQUEST_TYPE_NOTIFICATION = 2;
    private static final int FILE_SAVE_PERMISSION_REQUEST_TYPE_ALARM = 3;
    /**
     * Request code for the system modify-settings screen started by showWriteSettingsPermission;
     * onActivityResult watches for it to resume a pending ringtone request.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
    /**
     * Delay between progressUpdater runs, so the seek bar and current time move about once a
     * second while the service plays.
     */
    private static final int UI_REFRESH_INTERVAL_MILLISECS = 1000;
    /**
     * Ids for the managed dialogs: DIALOG_GETTING_TRACK_INFO is the spinner shown while a track's
     * metadata loads, DIALOG_TRACK_INFO the dialog that shows the result; onCreateDialog builds
     * them and onPrepareDialog fills them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Group ids pick the action in onContextItemSelected, while the item id of each entry carries
     * the track position, so one number pair says both what to do and to which row.
     */
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_GET_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_PAUSE = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_STATUS = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_DOWNLOADED_FILE = 19;
    /**
     * Private preferences file for the playback modes; both values are stored as enum names and
     * read back with valueOf, so a stored string must match an existing ShuffleMode or RepeatMode
     * constant or reading throws IllegalArgumentException.
     */
    private static final String PLAYLIST_PREFS_FILENAME = "com.veltedor.ringtonayam.AudioActivity";
    private static final String PLAYLIST_PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PLAYLIST_PREFS_REPEAT_MODE = "REPEAT_MODE";
    private static boolean firstRun = true;
    /**
     * Shared by all instances; isParentReachable asks it, with the theme key "material", whether
     * the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 marks the color as not yet resolved; onCreate fills it once from
     * AppHelper.getAccentColor, and the share fallbacks pass it to AppHelper.getAppName.
     */
    int resolvedAppColor = -1;
    /**
     * The track-info dialog's contents live in fields rather than only in its views, so
     * onSaveInstanceState can store them and updateTrackInfoViews can refill a dialog recreated
     * after rotation; trackInfoScrollY restores the dialog's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up. It is non-null from the context menu choice until
     * showTrackInfo, resetTrackInfo, a failed asset open or the spinner's cancel clears it, and it
     * is saved as a parcelable so a recreated activity restarts the lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task, kept so the spinner's cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live track's URI before a stream lookup; when equal, onPrepareDialog shows
     * the item's own info instead of fetching. Saved and restored with the instance state.
     */
    volatile String lastErrorHtml;
    /**
     * True from showTrackInfo until the info dialog's OK or cancel; it survives recreation, gates
     * the refill in onPrepareDialog and, for an expandable list, makes onCreate request the
     * playlist file with a maximum age of 0 instead of a day.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    /**
     * -1 in both means no ringtone request is in progress. Both are set together before any prompt
     * and reset together when the request completes or is declined, so a later callback knows
     * which sound type and which track it belongs to.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * The list the adapter shows. After onServiceConnected it may be the very instance the service
     * holds, a separate list that matches() it, or one unrelated to what the service plays.
     */
    private Playlist playlist;
    /**
     * Last text given to setTitleText, saved across recreation; the stop handling compares it with
     * R.string.no_track to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it stays non-null after onStop
     * unbinds or the service disconnects; serviceBound tells whether the connection is live.
     */
    private AudioService playerService;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so quick successive mode changes replace one toast's text rather than
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Tints for the controls, overwritten by applyThemeColors: accentColor marks active controls
     * and text, iconTintColor the inactive shuffle and repeat icons.
     */
    private int accentColor = -536870913;
    private int iconTintColor = -536870913;
    /**
     * True when the track resources call for expansion by the playlist manager; then the list
     * comes from its file and broadcasts, is saved in onStop and reloaded or re-expanded in
     * onRestart. Saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, onServiceConnected and refreshAdapter start track 0 and then clear it; onCreate
     * resets it to false.
     */
    private boolean refreshPending;
    /**
     * serviceBindRequested keeps onStart from binding a second time while a bind is pending;
     * onStop unbinds when either flag is set, because a requested bind must be undone even if
     * onServiceConnected never ran.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean retainingConfig;
    /**
     * Feature switches for the track context menu; onContextItemSelected checks the first four
     * again, so a disabled action does nothing even if its item is selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu pins the share action to the toolbar or removes it.
     */
    private boolean shareMenuShown = true;
    private boolean cacheBound;
    /**
     * Remembers a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item whose action view is expanded as a busy indicator while the playlist
     * manager works; null when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Views are looked up lazily and cached; onStop drops progressBar and titleView, so the next
     * updateSeekBar or setTitleText finds them again.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Visibility the next blink tick applies to currentTimeView.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler made without a looper binds to the thread that constructs the activity, the main
     * thread, so runnables posted through it can touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private ServiceConnection playerConnection =
            new ServiceConnection() {
                public final void onServiceConnected(ComponentName className,
                                                     IBinder binder) {
                    // The binder is a ServiceBinder whose serviceReference yields the AudioService
                    // instance, so calls go straight to the service object rather than through
                    // intents.
                    playerService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                    serviceBound = true;
                    // Now that the service is known, the seek bar, times and play/pause buttons
                    // can reflect playback already in progress.
                    updateSeekBar();
                    // A paused player restarts the blinking time that onStop stopped.
                    if (playerService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                    // Reconciles the two lists: a service with no list, or an empty one, receives
                    // this one without autoplay; a service already holding a matching list wins,
                    // so the activity adopts that instance, sharing its current index and order,
                    // and the adapter switches to it. A service playing an unrelated list is left
                    // alone.
                    if (playlist != null && playerService != null) {
                        Playlist servicePlaylist = playerService.getPlaylist();
                        if (servicePlaylist == null || servicePlaylist.size() == 0) {
                            playerService.setPlaylist(playlist);
                            playerService.startIndex = 0;
                            playerService.setAutoPlay(false);
                        } else if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            playerService.startIndex = 0;
                            playerService.setAutoPlay(false);
                            AudioListAdapter adapter =
                                    (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                        // A start requested before the service connected is carried out now.
                        if (refreshPending) {
                            playTrackAt(0);
                            refreshPending = false;
                        }
                    }
                    // Icons follow the stored preferences, which decide the modes shown on screen.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                }

                // Only the flag is cleared; playerService still points at the old instance.
                public final void onServiceDisconnected(ComponentName className) {
                    serviceBound = false;
                }
            };
    private AudioServiceReceiver playerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                public final void onServiceConnected(ComponentName className,
                                                     IBinder binder) {
                    // Once bound, the cache service queues a load of this screen's state file and
                    // a CacheCleanupTask starts to reconcile each row's cache status with the
                    // files and the player.
                    cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                    cacheBound = true;
                    cacheService.queueLoad("Audio244980_cache.dat");
                    cacheCleanupTask = new CacheCleanupTask();
                    cacheCleanupTask.activity = Audio244980.this;
                    cacheCleanupTask.execute();
                }

                public final void onServiceDisconnected(ComponentName className) {
                    cacheBound = false;
                    cacheListener = null;
                }
            };
    private AudioCacheStore cacheListener;
    private AudioCacheService cacheService;
    private CacheCleanupTask cacheCleanupTask;
    // Makes the current time flash while playback is paused.
    private BlinkTimer blinkHelper =
            new BlinkTimer(new Runnable() {
                // Each tick shows the time when blinkVisible was true and hides it otherwise, then
                // flips the flag; every stop site sets VISIBLE afterwards so the time is never
                // left hidden.
                public final void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            });
    /**
     * Refreshes the seek bar from the service position and reposts itself only while the service
     * is playing, so the loop ends by itself once playback pauses or stops; updateSeekBar starts
     * it.
     */
    private Runnable progressUpdater =
            new Runnable() {
                public final void run() {
                    if (playerService != null
                            && progressBar != null) {
                        int nSeekPosition = playerService.getPosition();
                        // -1 means the service has no position: the bar still gets -1, which
                        // ProgressBar clamps to its minimum, and the label shows 0:00.
                        if (nSeekPosition != -1) {
                            progressBar.setProgress(nSeekPosition);
                            setCurrentTimeText(TimeFormatter.format(nSeekPosition));
                        } else {
                            progressBar.setProgress(nSeekPosition);
                            setCurrentTimeText("0:00");
                        }
                        if (playerService.isPlaying()) {
                            progressBar.postDelayed(progressUpdater, UI_REFRESH_INTERVAL_MILLISECS);
                        }
                    }
                }
            };
    private View trackInfoView;

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio244980_activity_title);
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void applyThemeColors(int accentColor) {
        // -1 means no element color came from the toolbar swatch: the accent is then read from the
        // toolbar theme's control color, or left unchanged when the theme attribute resolves to 0.
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.readControlColor(ThemeUtils.themeFor(this, toolbarTheme));
            }
        } else {
            this.accentColor = accentColor;
        }
        // iconTintColor starts as the accent and, when a toolbar theme exists, becomes the accent
        // blended with that theme, giving the inactive shuffle and repeat icons their own tint.
        this.iconTintColor = this.accentColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.iconTintColor = ThemeUtils.blendColor(ThemeUtils.themeFor(this, toolbarTheme), this.accentColor);
        }
        // findViewById returns null when the layout lacks a view, so each tint is skipped rather
        // than failing.
        ImageView playBtn = (ImageView) findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.accentColor);
        }
        ImageView prevBtn = (ImageView) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextBtn = (ImageView) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleBtn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.accentColor);
        }
    }

    protected void onUserLeaveHint() {
    }

    protected void onToolbarSwatchReady(int toolbarColor, int toolbarElementColor) {
        // -1 leaves the control bar background untouched; the element color goes on to
        // applyThemeColors, where -1 means fall back to the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(toolbarElementColor);
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Records mode and track first so the result callbacks can finish the job. With storage
     * permission held the sound is set at once and the pending state cleared; if the system
     * suggests a rationale, a choice dialog asks first and only OK sends the request; otherwise
     * the request goes out directly with mode as its code. Example: ringtone for track 4 without
     * permission calls requestPermissions with code 1, and onRequestPermissionsResult(1, ...)
     * later calls setAsRingtoneOrSound(4, TYPE_RINGTONE).
     */
    private void checkPermissionAndSetRingtone(int mode, int contextMenuItem) {
        pendingPermissionType = mode;
        pendingTrackIndex = contextMenuItem;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType equals mode here, so the request code
                                // still names the sound type.
                                ActivityCompat.requestPermissions(Audio244980.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                return;
                            // Cancel, or any other button, drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Back or a tap outside the dialog also drops it.
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mode);
            }
        } else {
            // An unknown mode sets nothing but still clears the pending state.
            switch (mode) {
                case FILE_SAVE_PERMISSION_REQUEST_TYPE_RINGTONE:
                    setAsRingtoneOrSound(contextMenuItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case FILE_SAVE_PERMISSION_REQUEST_TYPE_NOTIFICATION:
                    setAsRingtoneOrSound(contextMenuItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case FILE_SAVE_PERMISSION_REQUEST_TYPE_ALARM:
                    setAsRingtoneOrSound(contextMenuItem, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Before API 23 no runtime check exists, so writing settings counts as allowed; from API 23
     * Settings.System.canWrite answers for this app.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = android.provider.Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * Stores the request, then after the user agrees opens the system screen where this package
     * can be given the modify-settings permission; its return arrives in onActivityResult with
     * WRITE_SETTINGS_PERMISSION_REQUEST_CODE.
     */
    private void showWriteSettingsPermission(int mode, int contextMenuItem) {
        pendingPermissionType = mode;
        pendingTrackIndex = contextMenuItem;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.veltedor.ringtonayam"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * resultCode is not consulted; the grant is read again with canWriteSettings. Granted with a
     * request pending, the flow goes on to the storage permission step, which either finishes and
     * clears the pending fields or keeps them for onRequestPermissionsResult; refused, the request
     * is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1
                        && pendingTrackIndex != -1) {
                    checkPermissionAndSetRingtone(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    /**
     * The request code is the sound type chosen in checkPermissionAndSetRingtone, and the track
     * comes from pendingTrackIndex. An empty grantResults, which the platform delivers when a
     * request is interrupted, counts as denied. Pending state is cleared afterwards in every case,
     * including codes passed on to super.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case FILE_SAVE_PERMISSION_REQUEST_TYPE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case FILE_SAVE_PERMISSION_REQUEST_TYPE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case FILE_SAVE_PERMISSION_REQUEST_TYPE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    public void onCreate(Bundle state) {
        super.onCreate(state);
        setToolbarTitle(R.string.Audio244980_activity_title);
        // music_controls starts as a ViewStub that is inflated with the control bar layout; NO_ID
        // lets the inflated root keep the id given in its own layout, and inflation replaces the
        // stub in the hierarchy.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached because updatePlayPauseButtons swaps their
        // visibility on each state change.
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
        ImageButton prevBtn = (ImageButton) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setOnClickListener(this);
        }
        ImageButton nextBtn = (ImageButton) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }
        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setOnClickListener(this);
        }
        ImageButton repeatBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }
        // Used without a null check, so audio_main must contain the recycler; fixed size tells it
        // that row changes never alter its own dimensions.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once; a value already set is kept.
        if (resolvedAppColor == -1) {
            resolvedAppColor = AppHelper.getAccentColor(this);
        }
        boolean useExisting = false;
        // A saved info dialog or pending lookup marks a recreation that must keep the same
        // playlist file; useExisting later selects a maximum age of 0 for it.
        if (state != null) {
            useExisting = showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastErrorHtml = state.getString("LastBad7Html");
            pendingTrackItem = state.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                useExisting = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            // Puts the previous now-playing or error text back into the title before the service
            // reconnects.
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;
        // If the playlist manager is not already loading, the source is chosen now: an expandable
        // list is requested from Audio244980_playlist.json and delivered later by PLAYLIST_LOADED,
        // or expanded after PLAYLIST_NOT_LOADED; any other list is built at once from the four
        // resource arrays and shown.
        if (!Audio244980_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio244980_track_types,
                    R.array.Audio244980_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age is 0 when recreating around an info dialog or lookup, otherwise one
                // day, DateUtils.DAY_IN_MILLIS or 86,400,000 ms.
                loadPlaylistFromFile(showingTrackInfo || useExisting ?
                        0L
                        : DateUtils.DAY_IN_MILLIS);
            } else {
                // Uses the same playlistId, source, modes and class name as requestPlaylistExpand,
                // so both routes describe the same list.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.playlistId = "Audio244980/playlist_723677_591227_244980";
                playlistBuilder = playlistBuilder.withResources(this,
                        R.array.Audio244980_track_files,
                        R.array.Audio244980_track_titles,
                        R.array.Audio244980_track_descriptions,
                        R.array.Audio244980_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.className = this.getClass().getName();
                playlist = playlistBuilder.build();
                refreshAdapter();
            }
        } else {
            // While a load is running, a fresh start still decides expandability and the refresh
            // item, whereas a restore keeps the saved flags; an expansion in progress asks for the
            // spinner, which waits in startProgressWhenReady until the menu exists.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio244980_track_types,
                        R.array.Audio244980_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio244980_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadInto(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tints from the toolbar theme; onToolbarSwatchReady can retint later with swatch
        // colors.
        applyThemeColors(-1);
    }

    /**
     * Cancelling the lookup keeps its callback from reaching a destroyed activity.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        playerService = null;
    }

    /**
     * Binds the player service with the START action and registers the three receivers, then
     * updates the seek bar from whatever the service already knows.
     */
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound
                && !serviceBindRequested) {
            // The flag is set before bindService, so a second onStart before the connection
            // arrives does not bind again.
            serviceBindRequested = true;
            Intent intent = new Intent("com.veltedor.ringtonayam.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.veltedor.ringtonayam.extra.PLAYER_TYPE",
                    0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start until its connection sets cacheBound.
        if (!cacheBound) {
            bindService(new Intent("com.veltedor.ringtonayam.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered here and unregistered in onStop, so broadcasts update the
        // screen only while it is started; the null checks keep one registration of each.
        if (playerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.veltedor.ringtonayam.broadcast.STATE_CHANGED");
            filter.addAction("com.veltedor.ringtonayam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.veltedor.ringtonayam.broadcast.POSITION_CHANGED");
            filter.addAction("com.veltedor.ringtonayam.broadcast.TRACK_CHANGED");
            filter.addAction("com.veltedor.ringtonayam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playerReceiver = new AudioServiceReceiver();
            if (playerReceiver != null) {
                registerReceiver(playerReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            // Results of SetRingtoneService, which setAsRingtoneOrSound starts.
            IntentFilter filter2 = new IntentFilter("com.veltedor.ringtonayam.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.veltedor.ringtonayam.SetRingtoneService.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter2);
            }
        }
        if (playlistReceiver == null) {
            // Results of the playlist manager's load, save and expand requests, handled by
            // PlaylistManagerReceiver.
            IntentFilter filter3 = new IntentFilter("com.veltedor.ringtonayam.Audio244980.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.veltedor.ringtonayam.Audio244980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.veltedor.ringtonayam.Audio244980.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.veltedor.ringtonayam.Audio244980.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.veltedor.ringtonayam.Audio244980.PlaylistManager.broadcast.ERROR");
            filter3.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter3);
            }
        }
        // With the service already bound this shows current playback; a fresh bind calls it again
        // in onServiceConnected.
        updateSeekBar();
    }

    /**
     * Only for expandable playlists: an EXPANDED status asks for a new expansion, SAVED reloads
     * the file with a one-day maximum age, and other statuses do nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio244980_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Mirrors onStart: saves an expandable list unless the manager is already saving, cancels the
     * cleanup task, unbinds both services, stops blinking with the time left visible, unregisters
     * the three receivers and collapses the refresh action.
     */
    protected void onStop() {
        super.onStop();
        if (playlistExpandable
                && !Audio244980_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheCleanupTask != null) {
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }
        // Unbinds on either flag, since a bind that was requested but not yet connected must also
        // be released.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (blinkHelper != null
                && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (playerReceiver != null) {
            unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling titleView makes the next updateSeekBar take the title from the service again,
        // because it only sets the title while titleView is null.
        titleView = null;
        progressBar = null;
        hideRefreshAction();
    }

    /**
     * Stores the list scroll position and the playlist state in the activity's preferences on
     * every pause.
     */
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Keys match those read in onCreate. pendingTrackItem is written only when set, so a restore
     * without it leaves the field null; the scroll offset is read live from the dialog's
     * ScrollView only while the info dialog is showing.
     */
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        state.putString("LastBad7Html", lastErrorHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo
                && trackInfoView != null) {
            View trackInfoParent = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoParent != null) {
                trackInfoScrollY = trackInfoParent.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu,
                menu);
        // The share action is pinned to the toolbar with its icon when shareMenuShown is set,
        // otherwise removed from the inflated menu.
        if (shareMenuShown) {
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
        // The refresh item is kept only when needRefreshAction is set; a progress request made
        // while the menu did not yet exist is replayed now that refreshMenuItem is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs each time the menu opens and checks the radio entries matching the stored modes.
     * Example: a stored REPEAT_MODE of ONE_TRACK checks repeat_mode_single; an unexpected mode
     * falls back to repeat_mode_off.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem modeItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int nRepeatModeID;
                switch (repeatMode) {
                    case OFF:
                        nRepeatModeID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        nRepeatModeID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        nRepeatModeID = R.id.repeat_mode_all;
                        break;
                    default:
                        nRepeatModeID = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(nRepeatModeID);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bHandled = false;
        int nItemID = item.getItemId();
        switch (nItemID) {
            // Scrolls only when the service holds this list and has a track, using the playlist's
            // current index; otherwise a no_current_track toast appears.
            case R.id.goto_current_track:
                if (isCurrentPlaylistPlaying() && playerService.hasTrack()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                    if (toast != null) {
                        toast.show();
                    }
                }
                bHandled = true;
                break;
            // The shuffle entries leave bHandled false, so the item also reaches
            // super.onOptionsItemSelected and its result is returned.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat entries are handled only with a playlist; without one the item goes to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    bHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    bHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    bHandled = true;
                }
                break;
            // Text comes from the service's now-playing text, unless empty or the no_track
            // placeholder, followed by the item's URI when showsUri allows; without a service
            // track it comes from the playlist's current item through buildTitleText, and finally
            // falls back to listening_to with the app name. Example: text Song A and a shown URI
            // give the listening_to string for Song A, a space, then the URI.
            case R.id.share:
                String strTitle = "";
                if (playerService != null
                        && playerService.hasTrack()) {
                    String playingText = playerService.getNowPlayingText();
                    if (playingText != null
                            && playingText.length() > 0
                            && !playingText.equals(getString(R.string.no_track))) {
                        strTitle = getString(R.string.listening_to,
                                playingText);
                    }
                    AudioItem currentTrack = playerService.getCurrentItem();
                    if (currentTrack != null
                            && currentTrack.showsUri()) {
                        if (strTitle.length() > 0) {
                            strTitle += " ";
                        }
                        strTitle += currentTrack.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    AudioItem playlistTrack = playlist.getCurrentItem();
                    strTitle = buildTitleText(playlistTrack);
                }
                if (strTitle.length() == 0) {
                    strTitle = getString(R.string.listening_to,
                            AppHelper.getAppName(this, resolvedAppColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, strTitle);
                startActivity(shareIntent);
                bHandled = true;
                break;
            // The list position is saved before expansion replaces the playlist, so refreshAdapter
            // can scroll back to it.
            case R.id.refresh:
                savePlaybackState();
                requestPlaylistExpand();
                bHandled = true;
                break;
            // Stopping goes through a service intent with the service's own stop action rather
            // than a direct call.
            case R.id.stop:
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(),
                            null,
                            this,
                            playerService.getClass());
                    startService(intent);
                }
                bHandled = true;
                break;
        }
        if (bHandled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Adds entries only for a valid position, and each item id is that position. Track info is
     * offered only when the item is non-null, and the ringtone entry only when ringtoneEnabled and
     * hasCellularPhone both agree.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int nPosition) {
        if (playlist != null) {
            if (playlist.isValidIndex(nPosition)) {
                AudioItem item = playlist.getItem(nPosition);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_MENU_GROUP_GET_TRACK_INFO,
                            nPosition, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled
                        && hasCellularPhone()) {
                    menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE,
                            nPosition, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION,
                            nPosition, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(CONTEXT_MENU_GROUP_SET_ALARM,
                            nPosition, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(CONTEXT_MENU_GROUP_SHARE,
                            nPosition, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The menu item id carries the track position and the group id selects the action;
     * onTrackContextMenu builds them that way. An id equal to INVALID_POSITION (-1) reaches
     * the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean bHandled = false;
        int nItemID = item.getItemId();
        if (nItemID != android.widget.AdapterView.INVALID_POSITION) {
            int nCategory = item.getGroupId();
            switch (nCategory) {
                // Each sound type needs the write-settings grant first (API 23 and later), then
                // storage permission; without the former the user is sent to system settings and
                // onActivityResult resumes with the same type and track.
                case CONTEXT_MENU_GROUP_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(Audio244980.FILE_SAVE_PERMISSION_REQUEST_TYPE_RINGTONE, nItemID);
                        } else {
                            showWriteSettingsPermission(Audio244980.FILE_SAVE_PERMISSION_REQUEST_TYPE_RINGTONE, nItemID);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(Audio244980.FILE_SAVE_PERMISSION_REQUEST_TYPE_NOTIFICATION, nItemID);
                        } else {
                            showWriteSettingsPermission(Audio244980.FILE_SAVE_PERMISSION_REQUEST_TYPE_NOTIFICATION, nItemID);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SET_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(Audio244980.FILE_SAVE_PERMISSION_REQUEST_TYPE_ALARM, nItemID);
                        } else {
                            showWriteSettingsPermission(Audio244980.FILE_SAVE_PERMISSION_REQUEST_TYPE_ALARM, nItemID);
                        }
                    }
                    break;
                // Shares the chosen row's text from buildTitleText; a null item or missing
                // playlist shows an error toast and starts nothing.
                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(nItemID);
                            if (shareItem != null) {
                                String strTitle = buildTitleText(shareItem);
                                if (strTitle.length() == 0) {
                                    strTitle = getString(R.string.listening_to,
                                            AppHelper.getAppName(this, resolvedAppColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, strTitle);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Stores the item and shows the spinner; onPrepareDialog then starts the lookup
                // for pendingTrackItem.
                case CONTEXT_MENU_GROUP_GET_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(nItemID);
                        if (infoItem != null) {
                            infoItem.source.isLive();
                            pendingTrackItem = infoItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Needs both a playlist and a bound cache service; otherwise nothing happens.
                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null
                            && cacheService != null) {
                        AudioItem playlistItem = playlist.getItem(nItemID);
                        if (playlistItem != null) {
                            cacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    break;
                // With the cache service bound the file is deleted directly; otherwise a DELETE
                // intent carrying the URI starts the service to do it.
                case CONTEXT_MENU_GROUP_DELETE_DOWNLOADED_FILE:
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(nItemID);
                        if (deleteItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(deleteItem.uri);
                            } else {
                                Intent intent = new Intent("com.veltedor.ringtonayam.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.veltedor.ringtonayam.extra.FROM_URI", deleteItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Only cacheable, non-live items are downloaded. The direct call's last argument
                // is true here and false for DOWNLOAD, mirroring the AUTOPLAY extra of the intent
                // fallback used when the cache service is not bound.
                case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(nItemID);
                        if (downloadItem != null
                                && downloadItem.isCacheable()
                                && !downloadItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(downloadItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.veltedor.ringtonayam.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.veltedor.ringtonayam.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("com.veltedor.ringtonayam.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem downloadOnlyItem = playlist.getItem(nItemID);
                        if (downloadOnlyItem != null
                                && downloadOnlyItem.isCacheable()
                                && !downloadOnlyItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(downloadOnlyItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.veltedor.ringtonayam.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.veltedor.ringtonayam.extra.FROM_URI", downloadOnlyItem.uri);
                                intent.putExtra("com.veltedor.ringtonayam.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Acts only when the service holds this playlist and the row is its current track,
                // so stopping from another row does nothing.
                case CONTEXT_MENU_GROUP_STOP:
                    if (playerService != null) {
                        if (playlist != null) {
                            if (playlist.matches(playerService.getPlaylist())) {
                                if (playlist.isCurrentIndex(nItemID)) {
                                    playerService.startIndex = 0;
                                    playerService.setAutoPlay(false);
                                    Intent intent = new Intent(playerService.getStopAction(),
                                            null,
                                            this,
                                            playerService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Same conditions as stop, sending the service's pause action instead.
                case CONTEXT_MENU_GROUP_PAUSE:
                    if (playerService != null) {
                        if (playlist != null) {
                            if (playlist.matches(playerService.getPlaylist())) {
                                if (playlist.isCurrentIndex(nItemID)) {
                                    playerService.startIndex = 0;
                                    playerService.setAutoPlay(false);
                                    Intent intent = new Intent(playerService.getPauseAction(),
                                            null,
                                            this,
                                            playerService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // For the current track of the list the service holds, seeks to 0 and clears its
                // cached progress; for any other row only the cached progress is cleared, which
                // needs the cache service. Rows redraw only when something changed.
                case CONTEXT_MENU_GROUP_RESET_STATUS:
                    if (playerService != null && playlist != null) {
                        boolean bUpdateView = false;
                        if (playlist.matches(playerService.getPlaylist())
                                && playlist.isCurrentIndex(nItemID)) {
                            playerService.startIndex = 0;
                            playerService.setAutoPlay(false);
                            playerService.seekTo(0);
                            bUpdateView = true;
                            if (cacheService != null) {
                                String cacheKey = playlist.getUri(nItemID);
                                cacheService.setProgress(cacheKey, 0);
                            }
                        } else if (cacheService != null) {
                            String cacheKey = playlist.getUri(nItemID);
                            cacheService.setProgress(cacheKey, 0);
                            bUpdateView = true;
                        }
                        if (bUpdateView) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Both play entries start the row's track through playTrackAt.
                case CONTEXT_MENU_GROUP_PLAY_PAUSE:
                    playTrackAt(nItemID);
                    break;
                case CONTEXT_MENU_GROUP_PLAY:
                    playTrackAt(nItemID);
                    break;
                // Unknown groups go to super at once, without reaching the handled flag.
                default:
                    return super.onContextItemSelected(item);
            }
            bHandled = true;
        }
        if (bHandled) {
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    public void onClick(View view) {
        if (view != null) {
            int nID = view.getId();
            // Hands this playlist to the service and sends a play intent for the playlist's
            // current index; without a playlist index 0 is sent.
            if (nID == R.id.play) {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    int nCurrentTrack = 0;
                    if (playlist != null) {
                        nCurrentTrack = playlist.getCurrentIndex();
                    }
                    Intent intent = new Intent(playerService.getPlayAction(),
                            null,
                            this,
                            playerService.getClass());
                    intent.putExtra("com.veltedor.ringtonayam.extra.TRACK_INDEX", nCurrentTrack);
                    intent.putExtra("com.veltedor.ringtonayam.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (nID == R.id.pause) {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getPauseAction(),
                            null,
                            this,
                            playerService.getClass());
                    startService(intent);
                }
            } else if (nID == R.id.stop) {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(),
                            null,
                            this,
                            playerService.getClass());
                    startService(intent);
                }
            } else if (nID == R.id.prev) {
                // When the service holds this list, rewinding is left to it; otherwise only the
                // playlist cursor moves back and the rows redraw, without starting playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(playerService.getRewindAction(),
                            null,
                            this,
                            playerService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                    if (toast != null) {
                        toast.show();
                    }
                }
            } else if (nID == R.id.next) {
                // Same pattern for skipping: the service skips, or the cursor advances with
                // AdvanceReason.MANUAL.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(playerService.getSkipAction(),
                            null,
                            this,
                            playerService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                    if (toast != null) {
                        toast.show();
                    }
                }
            } else if (nID == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (nID == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Negative positions, such as -1, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Cancelling the spinner stops the lookup, forgets the item and removes the dialog, so
            // the next showDialog builds a fresh one and onPrepareDialog starts a new lookup. The
            // listener does nothing when no task is running.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                if (progress != null) {
                    progress.setMessage(getString(R.string.getting_track_info));
                    progress.setIndeterminate(true);
                    progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                }
                dialog = progress;
                break;
            // The inflated view is kept in trackInfoView so updateTrackInfoViews and
            // onSaveInstanceState can reach it; OK and cancel clear showingTrackInfo, which stops
            // further refills and the recreation handling in onCreate.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time the spinner is shown, also after recreation, and starts the lookup that fits
     * pendingTrackItem: stream metadata for live items, an asset file descriptor for bundled
     * items, a fetch by URI otherwise. Results come back through TrackResultListener or
     * TrackInfoListener.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                // A live URI equal to lastErrorHtml skips the network fetch and goes straight to
                // showTrackInfo with the empty marker.
                if (trackItem.source.isLive()) {
                    if (isDifferentFromLastError(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        MetadataFetchTask streamInfoTask = new MetadataFetchTask(new TrackResultListener(Audio244980.this, trackItem));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(trackItem.uri);
                    } else {
                        showTrackInfo(trackItem, DownloadResult.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;
                    InfoCallback fileInfoListener = new TrackInfoListener(Audio244980.this, trackItem);
                    // The asset task takes an AssetFileDescriptor, so the asset is opened here
                    // through AssetManager.
                    if (trackItem.isAsset()) {
                        AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(fileInfoListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String mediaUri = trackItem.uri;
                            String directory = playlist.folder;
                            String fileName;
                            // The path is relative to the assets root. Example: folder tones and
                            // uri bell.mp3 give tones/bell.mp3; a null or empty folder uses the
                            // uri alone.
                            if (directory != null && !"".equals(directory)) {
                                fileName = directory + "/" + mediaUri;
                            } else {
                                fileName = mediaUri;
                            }
                            AssetManager assetManager = getAssets();
                            AssetFileDescriptor descriptor = assetManager.openFd(fileName);
                            assetInfoTask.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new ResetTrackRunnable(Audio244980.this, trackItem));
                            }
                        }
                    } else {
                        // Items that are neither live nor assets are fetched by URI.
                        FileFetchTask fileFetchTask = new FileFetchTask(fileInfoListener);
                        trackInfoTask = fileFetchTask;
                        fileFetchTask.execute(trackItem.uri);
                    }
                }
            } else {
                // A prepare with nothing to look up, such as after a restore with no pending item,
                // removes the progress dialog with the unable_to_get_track_info toast. The removal
                // is posted, so it happens after onPrepareDialog returns.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(Audio244980.this));
                }
            }
        } else if (id == DIALOG_TRACK_INFO) {
            // The info dialog is refilled from the saved fields only while it is meant to be
            // showing.
            if (showingTrackInfo) {
                updateTrackInfoViews();
            }
        }
    }

    /**
     * Fills the info dialog's views from the six trackInfo* fields once the dialog has been
     * created.
     */
    void updateTrackInfoViews() {
        if (trackInfoView != null) {
            TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (trackInfoTitleView != null) {
                // An empty or missing title shows the track_has_no_title text rather than a blank
                // line.
                if (trackInfoTitle != null
                        && trackInfoTitle.length() > 0) {
                    trackInfoTitleView.setText(trackInfoTitle);
                } else {
                    trackInfoTitleView.setText(getString(R.string.track_has_no_title));
                }
            }
            // Each optional section shows its heading, separator line and text only when the value
            // is non-empty; otherwise all three go GONE, so no empty section remains.
            View trackInfoArtistHeadingLine = trackInfoView.findViewById(R.id.artist_heading);
            View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView trackInfoArtistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null
                    && trackInfoArtist.length() > 0) {
                if (trackInfoArtistHeadingLine != null) {
                    trackInfoArtistHeadingLine.setVisibility(View.VISIBLE);
                }
                if (trackInfoArtistLine != null) {
                    trackInfoArtistLine.setVisibility(View.VISIBLE);
                }
                if (trackInfoArtistView != null) {
                    trackInfoArtistView.setText(trackInfoArtist);
                    trackInfoArtistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackInfoArtistHeadingLine != null) {
                    trackInfoArtistHeadingLine.setVisibility(View.GONE);
                }
                if (trackInfoArtistLine != null) {
                    trackInfoArtistLine.setVisibility(View.GONE);
                }
                if (trackInfoArtistView != null) {
                    trackInfoArtistView.setVisibility(View.GONE);
                }
            }
            View trackInfoAlbumHeadingLine = trackInfoView.findViewById(R.id.album_heading);
            View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
            TextView trackInfoAlbumView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null
                    && trackInfoAlbum.length() > 0) {
                if (trackInfoAlbumHeadingLine != null) {
                    trackInfoAlbumHeadingLine.setVisibility(View.VISIBLE);
                }
                if (trackInfoAlbumLine != null) {
                    trackInfoAlbumLine.setVisibility(View.VISIBLE);
                }
                if (trackInfoAlbumView != null) {
                    trackInfoAlbumView.setText(trackInfoAlbum);
                    trackInfoAlbumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackInfoAlbumHeadingLine != null) {
                    trackInfoAlbumHeadingLine.setVisibility(View.GONE);
                }
                if (trackInfoAlbumLine != null) {
                    trackInfoAlbumLine.setVisibility(View.GONE);
                }
                if (trackInfoAlbumView != null) {
                    trackInfoAlbumView.setVisibility(View.GONE);
                }
            }
            View trackInfoYearHeadingLine = trackInfoView.findViewById(R.id.year_heading);
            View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
            TextView trackInfoYearView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null
                    && trackInfoYear.length() > 0) {
                if (trackInfoYearHeadingLine != null) {
                    trackInfoYearHeadingLine.setVisibility(View.VISIBLE);
                }
                if (trackInfoYearLine != null) {
                    trackInfoYearLine.setVisibility(View.VISIBLE);
                }
                if (trackInfoYearView != null) {
                    trackInfoYearView.setText(trackInfoYear);
                    trackInfoYearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackInfoYearHeadingLine != null) {
                    trackInfoYearHeadingLine.setVisibility(View.GONE);
                }
                if (trackInfoYearLine != null) {
                    trackInfoYearLine.setVisibility(View.GONE);
                }
                if (trackInfoYearView != null) {
                    trackInfoYearView.setVisibility(View.GONE);
                }
            }
            View trackInfoShoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_heading);
            View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView trackInfoShoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null
                    && trackInfoShoutcast.length() > 0) {
                if (trackInfoShoutcastHeadingLine != null) {
                    trackInfoShoutcastHeadingLine.setVisibility(View.VISIBLE);
                }
                if (trackInfoShoutcastLine != null) {
                    trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                }
                if (trackInfoShoutcastView != null) {
                    trackInfoShoutcastView.setText(trackInfoShoutcast);
                    trackInfoShoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackInfoShoutcastHeadingLine != null) {
                    trackInfoShoutcastHeadingLine.setVisibility(View.GONE);
                }
                if (trackInfoShoutcastLine != null) {
                    trackInfoShoutcastLine.setVisibility(View.GONE);
                }
                if (trackInfoShoutcastView != null) {
                    trackInfoShoutcastView.setVisibility(View.GONE);
                }
            }
            View trackInfoDescriptionHeadingLine = trackInfoView.findViewById(R.id.description_heading);
            View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView trackInfoDescriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null
                    && trackInfoDescription.length() > 0) {
                if (trackInfoDescriptionHeadingLine != null) {
                    trackInfoDescriptionHeadingLine.setVisibility(View.VISIBLE);
                }
                if (trackInfoDescriptionLine != null) {
                    trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                }
                if (trackInfoDescriptionView != null) {
                    trackInfoDescriptionView.setText(trackInfoDescription);
                    trackInfoDescriptionView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after layout has measured the new text;
                    // ScrollView clamps scrollTo to its content height, so scrolling before layout
                    // could lose the saved offset.
                    final ScrollView trackInfoScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (trackInfoScrollView != null) {
                        trackInfoScrollView.post(new Runnable() {
                            public final void run() {
                                trackInfoScrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (trackInfoDescriptionHeadingLine != null) {
                    trackInfoDescriptionHeadingLine.setVisibility(View.GONE);
                }
                if (trackInfoDescriptionLine != null) {
                    trackInfoDescriptionLine.setVisibility(View.GONE);
                }
                if (trackInfoDescriptionView != null) {
                    trackInfoDescriptionView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Forgets the finished lookup, so a later cancel of the progress dialog has nothing to stop,
     * and scrolls the next info dialog to the top, as showTrackInfo does.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the stop handling
     * see the latest text.
     */
    private void setTitleText(String strText) {
        statusText = strText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(strText);
        }
    }

    private void updateSeekBar() {
        // Looked up on each call because onStop nulls the cached seek bar.
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            // The bar is enabled only while the service holds this list; otherwise it is disabled
            // and its progress left as is.
            if (playerService != null
                    && isCurrentPlaylistPlaying()) {
                progressBar.setEnabled(true);
                if (playerService.hasTrack()) {
                    progressBar.setMax(playerService.getDuration());
                    // The title is taken from the service only when titleView is null, which
                    // happens after onStop or playTrackAt.
                    if (titleView == null) {
                        setTitleText(playerService.getNowPlayingText());
                    }
                    // -1 means no position yet, shown as 0 and 0:00; likewise a -1 duration shows
                    // 0:00.
                    int position = playerService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = playerService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second progressUpdater loop while playing.
                    if (playerService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, UI_REFRESH_INTERVAL_MILLISECS);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                // Only user drags seek, and only while the service holds this list; the time label
                // follows the thumb on any user drag.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
                        if (byUser
                                && playerService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                playerService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Buttons are set here too, so a bind or refresh shows pause when the service is
                // already playing this list.
                updatePlayPauseButtons(playerService.isPlaying());
            } else {
                progressBar.setEnabled(false);
            }
        }
    }

    private void setCurrentTimeText(String strText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(strText);
        }
    }

    private void setTotalTimeText(String strText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(strText);
        }
    }

    /**
     * Moves the playlist cursor first, then reads the item through the adapter; with an item and a
     * service, the service gets this playlist and a play intent for trackIndex.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null
                && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.startIndex = 0;
            playerService.setAutoPlay(false);
            Intent intent = new Intent(playerService.getPlayAction(),
                    null,
                    this,
                    playerService.getClass());
            intent.putExtra("com.veltedor.ringtonayam.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling titleView makes updateSeekBar reload the now-playing text for the new track.
            titleView = null;
            // When not bound, the same play intent, which names the service's class, is used to
            // bind, and onServiceConnected completes the screen update.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_FILENAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            // Preferences decide first; a missing key yields the SEQUENTIAL default.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_PREFS_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // The playlist and service are consulted only when prefs is null.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (playerService != null) {
                shuffleMode = playerService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on the activity's list, shuffling it when switching on, then on the service's
     * list. Switching to SEQUENTIAL only changes the mode field; this method does not reorder
     * either list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String strText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (playerService != null) {
            servicePlaylist = playerService.getPlaylist();
        }
        // The service's list is not shuffled again when sharesOrderWith reports it shares the
        // activity list's order, so the two keep one shuffled order.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean bShuffle = true;
                if (playlist != null) {
                    if (servicePlaylist.sharesOrderWith(playlist)) {
                        bShuffle = false;
                    }
                }
                if (bShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // Rows redraw so the adapter reflects the new order.
        updateShuffleIcon(mode);
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_FILENAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_PREFS_PLAYLIST_MODE, mode.name());
                // commit writes the choice to disk before returning.
                editor.commit();
            }
        }
        if (strText != null
                && strText.length() > 0) {
            showToast(strText);
        }
    }

    /**
     * Shuffle on tints the icon with accentColor and keeps the drawable; off or any other mode
     * resets the drawable and uses iconTintColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same shape as getShuffleMode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_FILENAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PLAYLIST_PREFS_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (playerService != null) {
                repeatMode = playerService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The service gets the mode through its setter and the activity's list through its field; the
     * icon, stored preference and optional toast follow. Menu callers pass null text, so no toast
     * appears for them.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String strText) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_FILENAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (strText != null
                && strText.length() > 0) {
            showToast(strText);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; active modes use accentColor, OFF and unknown
     * modes iconTintColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Play and pause share one slot: pause shows only when the service is playing this list, so
     * playback of another list leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean bPlaying = false;
        if (isPlaying
                && isCurrentPlaylistPlaying()) {
            bPlaying = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (bPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (bPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks before handing off: external storage must be mounted, a playlist and valid item must
     * exist, live streams are refused, and a ringtone needs a phone radio. SetRingtoneService then
     * gets the item, the playlist folder and the RingtoneManager type, and reports back by
     * broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtoneOrSound(int contextMenuItem, int ringtoneType) {
        String strMessage;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(contextMenuItem)) {
                    item = playlist.getItem(contextMenuItem);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        strMessage = getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(ringtoneType));
                        Toast.makeText(this, strMessage, Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed without a phone radio; only
                        // the ringtone is refused.
                        if (!hasCellularPhone()
                                && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.veltedor.ringtonayam.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.veltedor.ringtonayam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.veltedor.ringtonayam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            strMessage = getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType));
            Toast.makeText(this, strMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the share text for one item. Example: title Rain, album Nature, no artist, year Y
     * gives Rain (Nature, Y); artist Trio alone gives Rain (Trio). The result is always wrapped in
     * the listening_to format.
     */
    private String buildTitleText(AudioItem item) {
        String strTitle = "";
        if (item != null) {
            strTitle = item.title;
            if (strTitle != null
                    && strTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean bHasAlbum = album != null && album.length() > 0;
                boolean bHasArtist = artist != null && artist.length() > 0;
                boolean bHasYear = year != null && year.length() > 0;
                if (bHasAlbum || bHasArtist || bHasYear) {
                    strTitle += " (";
                    if (bHasAlbum) {
                        strTitle += album;
                        if (bHasArtist) {
                            strTitle += ", " + artist;
                        }
                        if (bHasYear) {
                            strTitle += ", " + year;
                        }
                    } else if (bHasArtist) {
                        strTitle += artist;
                        if (bHasYear) {
                            strTitle += ", " + year;
                        }
                    } else if (bHasYear) {
                        strTitle += year;
                    }
                    strTitle += ")";
                }
                // When showsUri allows, the URI follows after a space.
                if (item.showsUri()) {
                    if (strTitle.length() > 0) {
                        strTitle += " ";
                    }
                    strTitle += item.uri;
                }
            } else {
                // With no title the URI stands alone, or an empty string when the URI is empty
                // too.
                String streamURL = item.uri;
                if (streamURL != null
                        && streamURL.length() > 0) {
                    strTitle = item.uri;
                } else {
                    strTitle = "";
                }
            }
        }
        return getString(R.string.listening_to, strTitle);
    }

    /**
     * Only the three RingtoneManager types produce a label; any other throws
     * IllegalArgumentException, and callers here pass only those three.
     */
    private String getTypeLabel(int ringtoneType) {
        String typeLabel;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeLabel;
    }

    /**
     * Checks only that the service holds a list matching this one, so it is also true while that
     * list is paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (playerService != null
                && playlist != null
                && playlist.matches(playerService.getPlaylist()));
    }

    /**
     * Clears the lookup state at once, then posts the dialog swap to the handler: the spinner is
     * removed and the info dialog shown with freshly filled fields.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // A null result or the DownloadResult.empty() marker shows only the item's title
                    // and clears the stream statistics. Artist, album and year are always cleared;
                    // the description always comes from the item.
                    if (info != null
                            && info != DownloadResult.empty()) {
                        // The platform line separator joins the parts. Example: description Live
                        // Set gives the item title, two line breaks, then Live Set as the dialog
                        // title.
                        String separator = System.getProperty("line.separator");
                        String description = info.getDescription();
                        if (description.length() > 0) {
                            trackInfoTitle = item.title
                                    + separator + separator
                                    + description;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String statusText = "";
                        // A serverStatus of 0 reads as offline, any other value as online;
                        // listener counts, peak, maximum and bitrate follow, one per line.
                        if (info.serverStatus != 0) {
                            statusText = getString(R.string.metadata_status_online);
                        } else {
                            statusText = getString(R.string.metadata_status_offline);
                        }
                        trackInfoShoutcast = statusText
                                + separator
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + separator
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + separator
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners)
                                + separator
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The scroll resets to the top and showingTrackInfo is set before showDialog,
                    // so onPrepareDialog fills the new dialog.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastError(item.uri);
                }
            });
        }
    }

    /**
     * A null URL counts as not different, so a live item without a URI gets basic info instead of
     * a fetch.
     */
    private boolean isDifferentFromLastError(String strUrl) {
        return (strUrl != null && !strUrl.equals(lastErrorHtml));
    }

    /**
     * Empty or null text shows nothing; one toast is created on first use and only its text is
     * replaced afterwards.
     */
    private void showToast(String strText) {
        if (strText != null && strText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(strText);
                toast.show();
            }
        }
    }

    /**
     * Creates the adapter once with this activity as context and both listeners, later only
     * swapping its playlist, then scrolls to the listIndex stored by savePlaybackState.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(Audio244980.this,
                        Audio244980.this,
                        Audio244980.this,
                        playlist,
                        R.layout.audio_list_row_audio244980));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int nListIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(nListIndex);
                }
            }
            // A pending start plays track 0 when the service is stopped, or when it is paused on
            // another list; && binds tighter than ||, so a stopped service always qualifies and a
            // paused one only with a different list.
            if (refreshPending
                    && playlist != null
                    && playerService != null) {
                boolean bSamePlaylist = playlist.matches(playerService.getPlaylist());
                if (playerService.isStopped()
                        || playerService.isPaused() && !bSamePlaylist) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    // Hands the new playlist to the player service, keeping the playing track's position when
    // the service already plays an equivalent playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (playerService != null && newPlaylist != null) {
            Playlist oldPlaylist = playerService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.reset();
                // The activity's playlist is already the new list here, because both callers
                // assign it before calling; when the service's list isSameAs it, the index step is
                // skipped. Otherwise a service list that does not match the new one keeps playing
                // untouched and the method returns.
                if (!oldPlaylist.isSameAs(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current track is carried over to the new list. If the old
                    // index is -1, or the new list's item at that index is not the track the
                    // service is actually playing, the playing item is looked up in the new list,
                    // first as an item and then by URI. A valid index always comes from one of
                    // these three sources; otherwise the new list keeps its own index.
                    int targetIndex = oldPlaylist.getCurrentIndex();
                    if (targetIndex == -1
                            || !AudioItem.areSame(newPlaylist.getItem(targetIndex), playerService.getCurrentItem())) {
                        AudioItem currentTrack = playerService.getCurrentItem();
                        if (currentTrack != null) {
                            targetIndex = newPlaylist.indexOf(currentTrack);
                            if (targetIndex == -1) {
                                targetIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            targetIndex = -1;
                        }
                    }
                    // Only a valid index is applied; otherwise the new list keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(targetIndex)) {
                        newPlaylist.setCurrentIndex(targetIndex);
                    }
                }
                // The new list records the service's current player state.
                newPlaylist.playerState = playerService.getPlayerState();
            }
            // Also reached when the service had no list, which then simply receives the new one.
            playerService.setPlaylist(newPlaylist);
            playerService.startIndex = 0;
        }
    }

    /**
     * Expands the refresh item's action view as a busy indicator; if the menu isn't built yet,
     * startProgressWhenReady stores the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears startProgressWhenReady as well, so a later menu creation does not show progress
     * again.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Publishes a builder-made playlist with this screen's id and modes as the manager's current
     * list, then asks the manager service to expand the four resource arrays into it and save
     * Audio244980_playlist.json; the answer comes as PLAYLIST_EXPANDED or ERROR.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.veltedor.ringtonayam.Audio244980.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio244980_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.playlistId = "Audio244980/playlist_723677_591227_244980";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = this.getClass().getName();
        Audio244980_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio244980_track_files);
        intent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio244980_track_titles);
        intent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio244980_track_descriptions);
        intent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio244980_track_types);
        intent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME", "Audio244980_playlist.json");
        intent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the
     * receiver request an expansion.
     */
    private void loadPlaylistFromFile(long maxAgeInMillisecs) {
        Intent intent = new Intent("com.veltedor.ringtonayam.Audio244980.PlaylistManager.action.LOAD",
                null,
                this,
                Audio244980_PlaylistManager.class);
        intent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME", "Audio244980_playlist.json");
        intent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.veltedor.ringtonayam.Audio244980.PlaylistManager.action.SAVE",
                null,
                this,
                Audio244980_PlaylistManager.class);
        intent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME", "Audio244980_playlist.json");
        // The shown playlist is published to the manager before the SAVE request starts, as
        // requestPlaylistExpand does for expansion.
        Audio244980_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Assumes a phone when no TelephonyManager is available; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasCellularPhone() {
        boolean bHasCellularPhone = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                bHasCellularPhone = false;
            }
        }
        return bHasCellularPhone;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            int nListPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row, NO_POSITION (-1) is stored as 0.
            if (nListPosition == RecyclerView.NO_POSITION) {
                nListPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", nListPosition);
                    if (playlist != null) {
                        // The player state is stored by enum name next to the current index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The same listener serves OK and Cancel; callers tell them apart by the which argument.
     */
    private void showChoiceDialog(String strMessage,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(strMessage)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Walks every playlist item on a background thread and reconciles the cache service's records
     * with the files and the player; onPostExecute redraws the list if anything changed.
     */
    final class CacheCleanupTask extends AsyncTask {
        Audio244980 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean bStatusChanged = (Boolean) result;
            // A cancelled task, as after onStop, leaves the list alone.
            if (!isCancelled()) {
                if (bStatusChanged
                        && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Returns whether any cache record changed. With a player service it also corrects
         * play-status marks and starts queued downloads; without one only downloaded flags are
         * checked.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean bStatusChanged = false;
            if (activity.playlist != null
                    && activity.cacheService != null) {
                String fromUrl = null;
                CacheItem cacheItem = null;
                CacheItem.CacheStatus cacheStatus = null;
                boolean bDownloaded = false;
                // Both preferences are read once before the loop.
                boolean bKeepFiles = CachePreferences.isKeepFilesEnabled();
                boolean bDownloadQueued = CachePreferences.isAutoQueueEnabled();
                if (activity.playerService != null) {
                    boolean bCurrentPlaylist = false;
                    bCurrentPlaylist = activity.playlist.matches(activity.playerService.getPlaylist());
                    AudioItem currentTrack = null;
                    if (bCurrentPlaylist) {
                        currentTrack = activity.playerService.getCurrentItem();
                    } else {
                        // For another list the current track is AudioItem.empty(), and since
                        // bCurrentPlaylist is false no status is taken from the player.
                        currentTrack = AudioItem.empty();
                    }
                    AudioItem item = null;
                    int nNumTracks = activity.playlist.size();
                    for (int nIndex = 0; nIndex < nNumTracks; nIndex++) {
                        // Cancellation is checked on each item so onStop ends the walk early.
                        if (isCancelled()) {
                            break;
                        }
                        item = activity.playlist.getItem(nIndex);
                        if (item != null) {
                            fromUrl = item.uri;
                            boolean bCurrentTrack = item.isSameAs(currentTrack);
                            if (activity.cacheService.contains(fromUrl)) {
                                cacheItem = activity.cacheService.getItem(fromUrl);
                                bDownloaded = cacheItem.downloaded;
                                if (bDownloaded) {
                                    String filePath = null;
                                    boolean bFileExists = false;
                                    // The file check runs only with keep-files on; otherwise
                                    // bFileExists stays false and every downloaded flag is
                                    // cleared.
                                    if (bKeepFiles
                                            && activity.cacheService != null) {
                                        if (fromUrl != null
                                                && fromUrl.length() > 0) {
                                            filePath = activity.cacheService.getFilePath(fromUrl);
                                            File file = new File(filePath);
                                            if (file != null) {
                                                bFileExists = file.exists();
                                            }
                                        }
                                    }
                                    if (!bFileExists) {
                                        activity.cacheService.setDownloaded(fromUrl, false);
                                        bStatusChanged = true;
                                    }
                                }
                                cacheStatus = cacheItem.status;
                                // With auto-queue on, queued cacheable non-live items start
                                // downloading without autoplay.
                                if (bDownloadQueued
                                        && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.source.isLive()) {
                                            activity.cacheService.download(item.uri, false, false);
                                        }
                                    }
                                } else if (cacheStatus == CacheItem.CacheStatus.PLAYING
                                        || cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                    // Stale PLAYING or STREAMING marks become STOPPED on every row
                                    // except the current track of this list.
                                    if (!(bCurrentPlaylist && bCurrentTrack)) {
                                        activity.cacheService.setStatus(fromUrl, CacheItem.CacheStatus.STOPPED);
                                        bStatusChanged = true;
                                    }
                                }
                            }
                            // The current track takes the live status: STREAMING or PLAYING while
                            // playing, PAUSED while paused; a stopped player leaves the mark as
                            // is.
                            if (bCurrentPlaylist
                                    && bCurrentTrack) {
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUrl, CacheItem.CacheStatus.STREAMING);
                                        bStatusChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(fromUrl, CacheItem.CacheStatus.PLAYING);
                                        bStatusChanged = true;
                                    }
                                } else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setStatus(fromUrl, CacheItem.CacheStatus.PAUSED);
                                    bStatusChanged = true;
                                }
                            }
                            item = null;
                            fromUrl = null;
                            cacheItem = null;
                        }
                    }
                } else {
                    // Without a player service only downloaded flags are reconciled.
                    AudioItem item = null;
                    int nNumTracks = activity.playlist.size();
                    for (int nIndex = 0; nIndex < nNumTracks; nIndex++) {
                        if (isCancelled()) {
                            break;
                        }
                        item = activity.playlist.getItem(nIndex);
                        if (item != null) {
                            fromUrl = item.uri;
                            if (activity.cacheService.contains(fromUrl)) {
                                cacheItem = activity.cacheService.getItem(fromUrl);
                                bDownloaded = cacheItem.downloaded;
                                if (bDownloaded) {
                                    String filePath = null;
                                    boolean bFileExists = false;
                                    if (bKeepFiles
                                            && activity.cacheService != null) {
                                        if (fromUrl != null
                                                && fromUrl.length() > 0) {
                                            filePath = activity.cacheService.getFilePath(fromUrl);
                                            File file = new File(filePath);
                                            if (file != null) {
                                                bFileExists = file.exists();
                                            }
                                        }
                                    }
                                    if (!bFileExists) {
                                        activity.cacheService.setDownloaded(fromUrl, false);
                                        bStatusChanged = true;
                                    }
                                }
                            }
                            item = null;
                            fromUrl = null;
                            cacheItem = null;
                        }
                    }
                }
            }
            // The boxed flag is read back in onPostExecute.
            return new Boolean(bStatusChanged);
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. State changes update the
     * title, buttons, blink and progress, then redraw the rows; position, text and error
     * broadcasts update just the bar or the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playingThis = false;
            String action = intent.getAction();
            if (action != null) {
                playingThis = isCurrentPlaylistPlaying();
                if (playingThis) {
                    if ("com.veltedor.ringtonayam.broadcast.STATE_CHANGED".equals(action)) {
                        String strState = intent.getStringExtra("com.veltedor.ringtonayam.extra.STATE");
                        int nPlayerType = intent.getIntExtra("com.veltedor.ringtonayam.extra.PLAYER_TYPE",
                                0);
                        // valueOf requires the STATE extra to name a PlayerState constant.
                        AudioService.PlayerState state = AudioService.PlayerState.valueOf(strState);
                        switch (state) {
                            case Preparing:
                                if (playerService != null) {
                                    setTitleText(playerService.getNowPlayingText());
                                }
                                // Preparing shows the pause button early and resets progress to
                                // 0:00.
                                updatePlayPauseButtons(true);
                                if (blinkHelper != null
                                        && currentTimeView != null) {
                                    blinkHelper.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                                if (progressBar != null) {
                                    progressBar.setProgress(0);
                                }
                                setCurrentTimeText("0:00");
                                break;
                            case Playing:
                                updateSeekBar();
                                updatePlayPauseButtons(true);
                                if (blinkHelper != null
                                        && currentTimeView != null) {
                                    blinkHelper.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                                break;
                            // Paused leaves the bar and starts the blink; onStop or the next state
                            // stops it.
                            case Paused:
                                updatePlayPauseButtons(false);
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                                break;
                            // Stopped resets the bar and time, and the title is blanked unless it
                            // already shows the no_track text.
                            case Stopped:
                                if (progressBar == null) {
                                    progressBar = (SeekBar) findViewById(R.id.seekbar);
                                }
                                if (progressBar != null) {
                                    progressBar.setProgress(0);
                                }
                                setCurrentTimeText("0:00");
                                updatePlayPauseButtons(false);
                                if (blinkHelper != null
                                        && currentTimeView != null) {
                                    blinkHelper.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                                if (statusText != null
                                        && !statusText.equals(getString(R.string.no_track))) {
                                    setTitleText("");
                                }
                                break;
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else if ("com.veltedor.ringtonayam.broadcast.POSITION_CHANGED".equals(action)) {
                        // Position broadcasts are dropped while progressBar is null, as after
                        // onStop.
                        if (progressBar != null) {
                            int nSeekPosition = intent.getIntExtra("com.veltedor.ringtonayam.extra.SEEK_POSITION",
                                    0);
                            progressBar.setProgress(nSeekPosition);
                            setCurrentTimeText(TimeFormatter.format(nSeekPosition));
                        }
                    } else if ("com.veltedor.ringtonayam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        // Empty text becomes no_track; while the service is stopped, a real title
                        // is replaced by an empty one when the current title is set and differs
                        // from no_track.
                        String strTitle = intent.getStringExtra("com.veltedor.ringtonayam.extra.NOW_PLAYING_TEXT");
                        if (strTitle == null
                                || strTitle.length() == 0) {
                            strTitle = getString(R.string.no_track);
                        } else if (playerService != null
                                && playerService.getPlayerState() == AudioService.PlayerState.Stopped) {
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                strTitle = "";
                            }
                        }
                        setTitleText(strTitle);
                    } else if ("com.veltedor.ringtonayam.broadcast.TRACK_CHANGED".equals(action)) {
                    } else if ("com.veltedor.ringtonayam.broadcast.ERROR".equals(action)) {
                        // The error message replaces the title.
                        String strError = intent.getStringExtra("com.veltedor.ringtonayam.extra.ERROR_MESSAGE");
                        if (strError != null) {
                            setTitleText(strError);
                        }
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
     * Turns the playlist manager's results into screen updates: loaded or expanded lists replace
     * the activity's playlist and are synced to the service, a missing file triggers expansion,
     * and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null) {
                if ("com.veltedor.ringtonayam.Audio244980.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                    // keepCurrent is true when the service has no list, or its list matches the
                    // one shown before the swap; only then is the new list handed to the service
                    // again, and it implies playerService is non-null.
                    boolean keepCurrent = false;
                    if (playerService != null) {
                        Playlist servicePlaylist = playerService.getPlaylist();
                        if (servicePlaylist != null) {
                            if (servicePlaylist.matches(playlist)) {
                                keepCurrent = true;
                            }
                        } else {
                            keepCurrent = true;
                        }
                    }
                    // Stored modes are read before the swap, so the user's choices override those
                    // in the loaded file.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    Playlist newPlaylist = Audio244980_PlaylistManager.getCurrentPlaylist();
                    if (newPlaylist != null) {
                        playlist = newPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncServicePlaylist(playlist);
                        refreshAdapter();
                        updateShuffleIcon(getShuffleMode());
                        updateRepeatIcon(getRepeatMode());
                        // A loaded list is saved back through savePlaylist; an expanded one is
                        // not, since requestPlaylistExpand already asked the manager to save after
                        // expanding.
                        savePlaylist();
                        if (keepCurrent) {
                            playerService.setPlaylist(playlist);
                            playerService.startIndex = 0;
                        }
                        Audio244980.this.updateSeekBar();
                        // Restarts the blink when the list the service holds is paused.
                        if (playerService != null
                                && isCurrentPlaylistPlaying()
                                && playerService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                } else if ("com.veltedor.ringtonayam.Audio244980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // No usable file: expand from resources instead.
                    requestPlaylistExpand();
                } else if ("com.veltedor.ringtonayam.Audio244980.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                } else if ("com.veltedor.ringtonayam.Audio244980.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean keepCurrent = false;
                    if (playerService != null) {
                        Playlist servicePlaylist = playerService.getPlaylist();
                        if (servicePlaylist != null) {
                            if (servicePlaylist.matches(playlist)) {
                                keepCurrent = true;
                            }
                        } else {
                            keepCurrent = true;
                        }
                    }
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    Playlist newPlaylist = Audio244980_PlaylistManager.getCurrentPlaylist();
                    if (newPlaylist != null) {
                        playlist = newPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncServicePlaylist(playlist);
                        refreshAdapter();
                        updateShuffleIcon(getShuffleMode());
                        updateRepeatIcon(getRepeatMode());
                        if (keepCurrent) {
                            playerService.setPlaylist(playlist);
                            playerService.startIndex = 0;
                        }
                    }
                    // Expansion is over either way, so the spinner stops even if no list came
                    // back.
                    hideRefreshAction();
                } else if ("com.veltedor.ringtonayam.Audio244980.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String strStatus = intent.getStringExtra("com.veltedor.ringtonayam.PlaylistManager.extra.STATUS");
                    if (strStatus != null) {
                        // Only ERROR_EXPANDING stops the spinner; valueOf requires the STATUS
                        // extra to name a PlaylistStatus constant.
                        PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                        switch (status) {
                            case ERROR_EXPANDING:
                                hideRefreshAction();
                                break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (!"com.veltedor.ringtonayam.SetRingtoneService.RINGTONE_SET".equals(action)) {
                    if ("com.veltedor.ringtonayam.SetRingtoneService.ERROR".equals(action)) {
                    }
                }
            }
        }
    }
}
