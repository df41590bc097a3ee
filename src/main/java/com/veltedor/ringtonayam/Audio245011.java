/*
 * An Android activity that shows one audio playlist, drives playback through a bound AudioService
 * and tracks per-track download state through a bound AudioCacheService. The playlist is either
 * built directly from four string-array resources or, when those resources are expandable, loaded
 * or expanded by Audio245011_PlaylistManager, which hands it over through a static slot and
 * announces the result by broadcast. Playback changes return as broadcasts that
 * AudioServiceReceiver turns into seek bar, title and play/pause updates, while CacheStatusTask
 * reconciles cache entries with the playlist in the background. onStart binds both services and
 * registers the receivers, and onStop saves, unbinds and unregisters them, so every service call
 * is null-checked. Shuffle and repeat modes live in shared preferences and are pushed to both the
 * local and the service playlist; a track's context menu also starts permission flows that end in
 * SetRingtoneService.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * The three listener interfaces let AudioListAdapter report row taps and build row context menus
 * back into this activity, while the control bar buttons come in through onClick.
 */
public class Audio245011 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
   private static boolean isFirstLaunch = true;
   /**
    * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
    * can be reached under the "material" key.
    */
   private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
   private int toolbarColor;
   private String statusText;
   /**
    * Set from the binder in onServiceConnected and cleared in onDestroy. Almost every method
    * null-checks it, because buttons, menus and broadcasts can arrive before the bind completes or
    * after teardown.
    */
   private AudioService playbackService;
   private Audio245011.AudioServiceReceiver audioServiceReceiver;
   private boolean cacheServiceBound;
   /**
    * When it is set, cache commands call it directly; otherwise they fall back to startService
    * intents that carry the track URI as an extra.
    */
   private AudioCacheService cacheService;
   private Audio245011.SetRingtoneReceiver setRingtoneReceiver;
   private Audio245011.PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * Started anew on each cache-service connection and cancelled in onStop; its background pass
    * reconciles cache entries with the current playlist.
    */
   private Audio245011.CacheStatusTask cacheStatusTask;
   private View trackInfoView;
   /**
    * The trackInfo fields hold the text of the info dialog (id 2). The lookup callbacks write
    * them, onSaveInstanceState saves them and onCreate restores them, so an open dialog keeps its
    * content across recreation; trackInfoScrollY is the dialog's scroll offset.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose info lookup is running, set from the menu choice until the lookup ends or is
    * cancelled. It is saved as a parcelable, and a restored value makes onCreate load the playlist
    * with a max age of zero.
    */
   AudioItem pendingTrackInfoItem;
   TrackInfoTask trackInfoTask;
   /**
    * URL of a status page whose metadata fetch failed with code -1 or -3. It is volatile because
    * the fetch task's error callback writes it, and isNewStatusHtml compares against it so that
    * URL is not fetched again.
    */
   volatile String lastBadHtml;
   private boolean playlistExpandable;
   /**
    * When true, the next service connection or track-list refresh starts track 0 and then clears
    * the flag; onCreate resets it to false.
    */
   private boolean pendingRefresh;
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshMenuItem;
   /**
    * Remembers a refresh-animation request made before the options menu, and so refreshMenuItem,
    * existed; onCreateOptionsMenu replays it and stopRefreshAnimation clears it.
    */
   private boolean startProgressWhenReady;
   /**
    * Decides whether the refresh action stays in the options menu; it follows playlistExpandable
    * and is saved with the instance state.
    */
   private boolean needRefreshAction;
   boolean showingTrackInfo;
   private Playlist playlist;
   private AudioCacheStore cacheLoader;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * -1 means not yet resolved; onCreate fills it from AppHelper only in that case, so a value set
    * earlier is kept.
    */
   int accentColor = -1;
   /**
    * A set-as choice waiting on a permission. The type is the menu group (1 ringtone, 2
    * notification, 3 alarm) and the index is the track row; -1 in either means nothing is pending.
    * Both are cleared once the choice is carried out, refused or cancelled.
    */
   private int pendingRingtoneType = -1;
   private int pendingTrackIndex = -1;
   private PlayerType streamType = PlayerType.STREAM;
   private Toast toast = null;
   /**
    * Starting tints for the control icons. applyThemeColors replaces both, taking active from the
    * toolbar theme or swatch and blending inactive from it.
    */
   private int activeColor = -536870913;
   private int inactiveColor = -536870913;
   /**
    * serviceBound becomes true only in onServiceConnected. serviceBindRequested marks a bind in
    * flight, so onStart does not bind twice and onStop still unbinds a connection that has not
    * completed.
    */
   private boolean serviceBound = false;
   private boolean serviceBindRequested = false;
   /**
    * Gates for the context-menu entries and the toolbar share action; each one is checked both
    * when the menu is built and again when its item is chosen.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareActionEnabled = true;
   /**
    * The visibility the blink runnable applies next, then flips.
    */
   private boolean blinkVisible;
   /**
    * Created in the constructor, so its posts run on the thread that built the activity; lookup
    * results use it to show and remove dialogs.
    */
   private final Handler handler;
   /**
    * Display rotation read in onCreate; it stays -1 until then or if no display is returned.
    */
   private int displayRotation;
   private ServiceConnection playbackConnection;
   private ServiceConnection cacheConnection;
   private BlinkTimer blinkTimer;
   /**
    * A self-reposting tick that moves the seek bar and time label while the service is playing.
    */
   private Runnable seekBarUpdater;

   public Audio245011() {
      this.handler = new Handler();
      this.blinkVisible = false;
      this.displayRotation = -1;
      // On connect the activity refreshes the controls, then reconciles its own playlist with the
      // one the service already holds.
      this.playbackConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and the service read from its serviceReference;
            // a binder of another type would throw ClassCastException here.
            Audio245011.this.playbackService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            Audio245011.this.serviceBound = true;
            Audio245011.this.updatePlaybackUi();
            // A service that is already paused when the connection completes starts the time-label
            // blink, as the Paused broadcast does.
            if(Audio245011.this.playbackService.getPlayerState() == AudioService.PlayerState.Paused) {
               Audio245011.this.startBlinking();
            }

            // Three outcomes: the service holds a non-empty playlist that matches ours, so ours is
            // replaced by the service's instance and the adapter is rebound to it, letting both
            // share index and state; the service holds none or an empty one, so it receives ours;
            // or it holds a different non-empty playlist, which keeps playing untouched. The first
            // two reset startIndex to 0 and turn auto-play off.
            if(Audio245011.this.playlist != null && Audio245011.this.playbackService != null) {
               Playlist servicePlaylist = Audio245011.this.playbackService.getPlaylist();
               if(servicePlaylist != null && servicePlaylist.size() != 0) {
                  if(Audio245011.this.playlist.matches(servicePlaylist)) {
                     Audio245011.this.playlist = servicePlaylist;
                     Audio245011.this.playbackService.startIndex = 0;
                     Audio245011.this.playbackService.setAutoPlay(false);
                     AudioListAdapter adapter = (AudioListAdapter)Audio245011.this.recyclerView.getAdapter();
                     if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                     }
                  }
               } else {
                  Audio245011.this.playbackService.setPlaylist(Audio245011.this.playlist);
                  Audio245011.this.playbackService.startIndex = 0;
                  Audio245011.this.playbackService.setAutoPlay(false);
               }

               // A refresh queued before the service was available plays the first track now that
               // the service can take it.
               if(Audio245011.this.pendingRefresh) {
                  Audio245011.this.playTrack(0);
                  Audio245011.this.pendingRefresh = false;
               }
            }

            // The icons follow the modes stored in preferences rather than whatever the service's
            // playlist carries.
            Audio245011.this.updateShuffleIcon(Audio245011.this.getShuffleMode());
            Audio245011.this.updateRepeatIcon(Audio245011.this.getRepeatMode());
         }

         @Override
         public final void onServiceDisconnected(ComponentName className) {
            Audio245011.this.serviceBound = false;
         }
      };
      this.cacheConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Queues the load of the cache state file, then starts the status pass; activity must
            // be set before execute because doInBackground reads it at once.
            Audio245011.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            Audio245011.this.cacheServiceBound = true;
            Audio245011.this.cacheService.queueLoad("Audio245011_cache.dat");
            Audio245011.this.cacheStatusTask = new Audio245011.CacheStatusTask();
            Audio245011.this.cacheStatusTask.activity = Audio245011.this;
            Audio245011.this.cacheStatusTask.execute();
         }

         @Override
         public final void onServiceDisconnected(ComponentName className) {
            Audio245011.this.cacheServiceBound = false;
            Audio245011.this.cacheLoader = null;
         }
      };
      // Blinks the current time while playback is paused.
      this.blinkTimer = new BlinkTimer(new Runnable() {
         @Override
         public final void run() {
            // Each tick applies the current flag and then flips it. With blinkVisible starting
            // false, the first tick hides the label, the second shows it, and so on; stopBlinking
            // makes it visible again afterwards.
            if(Audio245011.this.currentTimeView != null) {
               if(Audio245011.this.blinkVisible) {
                  Audio245011.this.currentTimeView.setVisibility(View.VISIBLE);
               } else {
                  Audio245011.this.currentTimeView.setVisibility(View.INVISIBLE);
               }

               Audio245011.this.blinkVisible = !Audio245011.this.blinkVisible;
            }

         }
      });
      this.seekBarUpdater = new Runnable() {
         @Override
         public final void run() {
            // Reads the position on each tick, showing "0:00" when the service reports -1 for an
            // unknown position. The runnable reposts itself after 1000 ms only while the service
            // reports playing, so the loop ends by itself on pause or stop and updatePlaybackUi
            // starts it again.
            if(Audio245011.this.playbackService != null) {
               if(Audio245011.this.seekBar != null) {
                  int pos = Audio245011.this.playbackService.getPosition();
                  if(pos != -1) {
                     Audio245011.this.seekBar.setProgress(pos);
                     Audio245011.this.setCurrentTimeText(TimeFormatter.format(pos));
                  } else {
                     Audio245011.this.seekBar.setProgress(pos);
                     Audio245011.this.setCurrentTimeText("0:00");
                  }

                  if(Audio245011.this.playbackService.isPlaying()) {
                     Audio245011.this.seekBar.postDelayed(Audio245011.this.seekBarUpdater, 1000L);
                  }
               }

            }
         }
      };
   }

   /**
    * Builds the string "audio_event" from the activity type name.
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Indices below zero, such as a row that has no adapter position, are ignored.
    */
   @Override
   public final void onTrackClick(int trackIndex) {
      if(trackIndex >= 0) {
         this.playTrack(trackIndex);
         Audio245011.getEventName();
         this.getActivityTitleForAnalytics();
      }

   }

   /**
    * The menu group id encodes the action and the item id carries the track index, which
    * onContextItemSelected reads back with getItemId. Example: choosing the alarm entry on row 5
    * gives group 3, item 5. Entries appear only for a valid index; the info entry (group 6) needs
    * a non-null item, and the ringtone entry also needs telephony.
    */
   @Override
   public final void onTrackContextMenu(ContextMenu menu, int trackIndex) {
      if(this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
         AudioItem trackItem = this.playlist.getItem(trackIndex);
         if(trackItem != null) {
            menu.setHeaderTitle(trackItem.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(this.ringtoneMenuEnabled && this.hasTelephony()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationMenuEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmMenuEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareMenuEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
         }
      }

   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio245011_activity_title);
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
    * Class names of screens treated as this activity's parents, read from a string-array resource.
    */
   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return navigationHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Request 50 is the system write-settings screen opened by checkWriteSettingsThenSet. If access
    * is now granted and a choice is still pending, the flow continues with the storage-permission
    * check; if access is still missing the pending choice is dropped. The super call runs for
    * every request code.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if(requestCode == 50) {
         if(this.canWriteSystemSettings()) {
            if(this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
               this.checkStoragePermissionThenSet(this.pendingRingtoneType, this.pendingTrackIndex);
            }
         } else {
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Dispatches the control bar buttons by view id; a null view is ignored, and stop and pause do
    * nothing without a service.
    */
   @Override
   public void onClick(View view) {
      if(view != null) {
         int viewId = view.getId();
         if(viewId == R.id.play) {
            // Play hands our playlist to the service and starts it at the playlist's current
            // index, or 0 when there is no playlist; every command is a startService intent
            // addressed to the service's own class.
            if(this.playbackService != null) {
               this.playbackService.setPlaylist(this.playlist);
               this.playbackService.startIndex = 0;
               Intent playIntent = new Intent(this.playbackService.getPlayAction(), null, this, this.playbackService.getClass());
               // Player type 0 is sent with each play request, the same value onStart puts in the
               // bind intent.
               playIntent.putExtra("com.veltedor.ringtonayam.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               playIntent.putExtra("com.veltedor.ringtonayam.extra.PLAYER_TYPE", 0);
               this.startService(playIntent);
               Audio245011.getEventName();
               this.getActivityTitleForAnalytics();
            }
         } else if(viewId == R.id.pause) {
            if(this.playbackService != null) {
               this.startService(new Intent(this.playbackService.getPauseAction(), null, this, this.playbackService.getClass()));
            }
         } else if(viewId == R.id.stop) {
            if(this.playbackService != null) {
               this.startService(new Intent(this.playbackService.getStopAction(), null, this, this.playbackService.getClass()));
            }
         } else if(viewId == R.id.prev) {
            // Prev and next go to the service only when it is playing our playlist. Otherwise they
            // move our playlist's cursor locally and redraw the list, so the highlighted row
            // changes without any sound.
            if(this.isPlayingOurPlaylist()) {
               this.startService(new Intent(this.playbackService.getRewindAction(), null, this, this.playbackService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(viewId == R.id.next) {
            if(this.isPlayingOurPlaylist()) {
               this.startService(new Intent(this.playbackService.getSkipAction(), null, this, this.playbackService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each step confirmed with a toast.
            if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if(viewId == R.id.indicator_repeat) {
            switch(this.getRepeatMode()) {
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * Context menu actions by group id: 1 to 3 set the track as ringtone, notification or alarm; 4
    * shares; 6 shows track info; 11 downloads and plays, 12 downloads, 13 cancels a download; 14
    * and 15 play; 16 pauses, 17 stops; 18 rewinds to the start; 19 deletes the cached file. Item
    * id -1 means no track and goes to super, as does any other group, whose result is returned
    * directly.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      boolean handled;
      if(itemId != -1) {
         switch(item.getGroupId()) {
         case 1:
            // With write-settings access the flow goes straight to the storage check; without it
            // the settings dialog comes first and the choice waits in the pending fields. Groups 2
            // and 3 follow the same pattern.
            if(this.ringtoneMenuEnabled) {
               if(this.canWriteSystemSettings()) {
                  this.checkStoragePermissionThenSet(1, itemId);
                  break;
               }

               this.checkWriteSettingsThenSet(1, itemId);
            }
            break;
         case 2:
            if(this.notificationMenuEnabled) {
               if(this.canWriteSystemSettings()) {
                  this.checkStoragePermissionThenSet(2, itemId);
                  break;
               }

               this.checkWriteSettingsThenSet(2, itemId);
            }
            break;
         case 3:
            if(this.alarmMenuEnabled) {
               if(this.canWriteSystemSettings()) {
                  this.checkStoragePermissionThenSet(3, itemId);
                  break;
               }

               this.checkWriteSettingsThenSet(3, itemId);
            }
            break;
         case 4:
            if(this.shareMenuEnabled) {
               Intent shareIntent;
               // The share text comes from buildNowPlayingText; a missing playlist or item shows a
               // toast and starts no activity.
               if(this.playlist != null) {
                  AudioItem trackItem = this.playlist.getItem(itemId);
                  if(trackItem != null) {
                     String text = this.buildNowPlayingText(trackItem);
                     String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppHelper.getAppName(this, this.accentColor)) : text;
                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     shareIntent = null;
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  shareIntent = null;
               }

               if(shareIntent != null) {
                  this.startActivity(shareIntent);
               }
            }
            break;
         case 6:
            if(this.playlist != null) {
               AudioItem trackItem = this.playlist.getItem(itemId);
               if(trackItem != null) {
                  trackItem.source.isLive();
                  // Only records the item and shows the progress dialog; onPrepareDialog for id 3
                  // is what starts the lookup.
                  this.pendingTrackInfoItem = trackItem;
                  this.showDialog(3);
               }
            }
            break;
         case 11:
            if(this.playlist != null) {
               AudioItem trackItem = this.playlist.getItem(itemId);
               // Only cacheable, non-live items are downloaded. With the cache service bound the
               // call is direct; otherwise a DOWNLOAD intent carries the URI and an autoplay flag,
               // true here and false in group 12.
               if(trackItem != null && trackItem.isCacheable() && !trackItem.source.isLive()) {
                  if(this.cacheService != null) {
                     this.cacheService.download(trackItem.uri, false, true);
                  } else {
                     Intent downloadIntent = new Intent("com.veltedor.ringtonayam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.veltedor.ringtonayam.extra.FROM_URI", trackItem.uri);
                     downloadIntent.putExtra("com.veltedor.ringtonayam.extra.AUTOPLAY", true);
                     this.startService(downloadIntent);
                  }

                  Audio245011.getEventName();
                  this.getActivityTitleForAnalytics();
               }
            }
            break;
         case 12:
            if(this.playlist != null) {
               AudioItem trackItem = this.playlist.getItem(itemId);
               if(trackItem != null && trackItem.isCacheable() && !trackItem.source.isLive()) {
                  if(this.cacheService != null) {
                     this.cacheService.download(trackItem.uri, false, false);
                     break;
                  }

                  Intent downloadIntent = new Intent("com.veltedor.ringtonayam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.veltedor.ringtonayam.extra.FROM_URI", trackItem.uri);
                  downloadIntent.putExtra("com.veltedor.ringtonayam.extra.AUTOPLAY", false);
                  this.startService(downloadIntent);
               }
            }
            break;
         case 13:
            if(this.playlist != null && this.cacheService != null) {
               AudioItem trackItem = this.playlist.getItem(itemId);
               if(trackItem != null) {
                  this.cacheService.cancelDownload(trackItem.uri);
               }
            }
            break;
         case 14:
            this.playTrack(itemId);
            Audio245011.getEventName();
            this.getActivityTitleForAnalytics();
            break;
         case 15:
            this.playTrack(itemId);
            Audio245011.getEventName();
            this.getActivityTitleForAnalytics();
            break;
         case 16:
            // Pause and stop apply only when the row is the current track of the playlist the
            // service is playing; any other row does nothing.
            if(this.playbackService != null && this.playlist != null && this.playlist.matches(this.playbackService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.playbackService.startIndex = 0;
               this.playbackService.setAutoPlay(false);
               this.startService(new Intent(this.playbackService.getPauseAction(), null, this, this.playbackService.getClass()));
            }
            break;
         case 17:
            if(this.playbackService != null && this.playlist != null && this.playlist.matches(this.playbackService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.playbackService.startIndex = 0;
               this.playbackService.setAutoPlay(false);
               this.startService(new Intent(this.playbackService.getStopAction(), null, this, this.playbackService.getClass()));
            }
            break;
         case 18:
            if(this.playbackService != null && this.playlist != null) {
               boolean changed;
               // On the current track the service seeks to 0 and the saved progress is reset; on
               // any other row only the saved progress is reset, which needs the cache service.
               // The list is redrawn only when one of these happened.
               if(this.playlist.matches(this.playbackService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                  this.playbackService.startIndex = 0;
                  this.playbackService.setAutoPlay(false);
                  this.playbackService.seekTo(0);
                  if(this.cacheService != null) {
                     this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                  }

                  changed = true;
               } else if(this.cacheService != null) {
                  this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                  changed = true;
               } else {
                  changed = false;
               }

               if(changed) {
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         case 19:
            if(this.playlist != null) {
               AudioItem trackItem = this.playlist.getItem(itemId);
               if(trackItem != null) {
                  if(this.cacheService != null) {
                     // A direct delete when the cache service is bound, otherwise a DELETE intent
                     // carrying the URI.
                     this.cacheService.deleteCachedFile(trackItem.uri);
                     break;
                  }

                  Intent deleteIntent = new Intent("com.veltedor.ringtonayam.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("com.veltedor.ringtonayam.extra.FROM_URI", trackItem.uri);
                  this.startService(deleteIntent);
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
    * Builds the controls and list, restores saved state, and then decides where the playlist comes
    * from.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setToolbarTitle(R.string.Audio245011_activity_title);
      // The controls come from a stub; NO_ID lets the inflated layout keep its own id, and a null
      // inflation result hides the stub.
      ViewStub viewStubMusic = (ViewStub)this.findViewById(R.id.music_controls);
      if(viewStubMusic != null) {
         viewStubMusic.setLayoutResource(R.layout.music_controls);
         viewStubMusic.setInflatedId(View.NO_ID);
         View viewMusic = viewStubMusic.inflate();
         if(viewMusic == null) {
            viewStubMusic.setVisibility(View.GONE);
         }
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
      if(nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton iv = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(iv != null) {
         iv.setOnClickListener(this);
      }

      ImageButton ivRep = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if(ivRep != null) {
         ivRep.setOnClickListener(this);
      }

      // The layout must contain the RecyclerView; it is used here and in many other methods
      // without a null check.
      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if(this.accentColor == -1) {
         this.accentColor = AppHelper.getAccentColor(this);
      }

      // Marks an info lookup that was still running when the previous instance was destroyed.
      boolean restoringTrackInfo = false;
      if(savedInstanceState != null) {
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.pendingTrackInfoItem != null) {
            restoringTrackInfo = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         // A saved title is shown again at once, before the service reconnects.
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      this.pendingRefresh = false;
      // When the playlist manager is not loading: an expandable playlist is loaded from its saved
      // file, accepted if younger than 86,400,000 ms (24 h) or with a max age of 0 when the info
      // dialog is showing or being restored; a fixed playlist is built from the four resource
      // arrays and shown. While the manager is loading, only a fresh start recomputes the flags,
      // and the result arrives later through PlaylistManagerReceiver.
      if(!Audio245011_PlaylistManager.isLoading(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio245011_track_types, R.array.Audio245011_track_files);
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            long maxAge = 86400000L;
            if(this.showingTrackInfo || restoringTrackInfo) {
               maxAge = 0L;
            }

            this.loadPlaylistIfStale(maxAge);
         } else {
            Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
            pb.playlistId = "Audio245011/playlist_723677_591227_245011";
            pb = pb.withResources(this, R.array.Audio245011_track_files, R.array.Audio245011_track_titles, R.array.Audio245011_track_descriptions, R.array.Audio245011_track_types);
            pb.source = Playlist.PlaylistSource.AUTOMATIC;
            pb.shuffleMode = this.getShuffleMode();
            pb.repeatMode = this.getRepeatMode();
            pb.className = this.getClass().getName();
            this.playlist = pb.build();
            this.refreshTrackList();
         }
      } else {
         if(savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio245011_track_types, R.array.Audio245011_track_files);
            this.needRefreshAction = this.playlistExpandable;
         }

         // Shows refresh progress for an expansion that is already running; if the menu is not
         // built yet the start is deferred through startProgressWhenReady.
         if(Audio245011_PlaylistManager.isExpanding(this)) {
            this.startRefreshAnimation();
         }
      }

      // The volume keys change playback volume on this screen.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      // AdManager fills the content ad area of the layout.
      LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
      AdManager.loadInto(this, adLayout);
      Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if(display != null) {
         this.displayRotation = display.getRotation();
      }

      // Passing -1 makes applyThemeColors derive the active color from the toolbar theme.
      this.applyThemeColors(-1);
   }

   /**
    * Managed dialogs: 2 is the track info dialog built around trackInfoView, 3 the indeterminate
    * progress shown during a lookup; other ids go to super.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch(id) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         // Both OK and cancel clear showingTrackInfo, so a closed dialog is not saved and reopened
         // as open.
         dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
               Audio245011.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               Audio245011.this.showingTrackInfo = false;
            }
         }).create();
         break;
      case 3:
         ProgressDialog pd = new ProgressDialog(this);
         dialog = pd;
         pd.setMessage(this.getString(R.string.getting_track_info));
         pd.setIndeterminate(true);
         // Cancelling the progress dialog cancels the running lookup and removes dialog 3, so the
         // next showDialog(3) builds it anew and onPrepareDialog starts a new lookup. Nothing
         // happens if no task is set.
         pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               if(Audio245011.this.trackInfoTask != null) {
                  Audio245011.this.trackInfoTask.cancel(true);
                  Audio245011.this.trackInfoTask = null;
                  Audio245011.this.pendingTrackInfoItem = null;
                  Audio245011.this.removeDialog(3);
               }

            }
         });
         break;
      default:
         dialog = super.onCreateDialog(id);
      }

      return dialog;
   }

   /**
    * Builds the options menu from audio_list_options_menu and removes the actions the current
    * flags exclude.
    */
   @Override
   public boolean onCreateOptionsMenu(final Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      MenuItem itemShare;
      // The share item is forced to show as an action icon in the toolbar.
      if(this.shareActionEnabled) {
         itemShare = menu.findItem(R.id.share);
         if(itemShare != null) {
            itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(itemShare != null) {
               itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               itemShare.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // refreshMenuItem is kept only while the refresh action exists, so startRefreshAnimation can
      // expand it; a start requested before now is replayed here.
      if(this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if(this.startProgressWhenReady) {
            this.startRefreshAnimation();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      // Uses the base class's three-argument overload rather than the framework's single-argument
      // one.
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Cancels any info lookup and drops the service reference; the binding itself was undone in
    * onStop.
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();
      if(this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.pendingTrackInfoItem = null;
      this.playbackService = null;
   }

   /**
    * Handles the toolbar items; the result is true when handled here or by super.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      switch(item.getItemId()) {
      case R.id.share: {
         // With a track in the service, the text is listening_to around its now-playing text,
         // unless that text is empty or the no_track placeholder, then the item's URI when it
         // shows URIs. Otherwise the local current item is used, and as a last resort the app
         // name.
         String text = "";
         if(this.playbackService != null && this.playbackService.hasTrack()) {
            String currentTitle = this.playbackService.getNowPlayingText();
            if(currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
               text = this.getString(R.string.listening_to, currentTitle);
            }

            AudioItem currentItem = this.playbackService.getCurrentItem();
            if(currentItem != null && currentItem.showsUri()) {
               if(text.length() > 0) {
                  text = text + " ";
               }

               text = text + currentItem.uri;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = this.buildNowPlayingText(this.playlist.getCurrentItem());
         }

         String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppHelper.getAppName(this, this.accentColor)) : text;
         Intent shareIntent = new Intent(Intent.ACTION_SEND);
         shareIntent.setType("text/plain");
         shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
         this.startActivity(shareIntent);
         handled = true;
         break;
      }
      case R.id.stop:
         if(this.playbackService != null) {
            this.startService(new Intent(this.playbackService.getStopAction(), null, this, this.playbackService.getClass()));
         }

         handled = true;
         break;
      case R.id.refresh:
         this.savePlaybackState();
         this.expandPlaylist();
         Audio245011.getEventName();
         this.getActivityTitleForAnalytics();
         handled = true;
         break;
      // The shuffle choices return false after applying, so super.onOptionsItemSelected also sees
      // them; the repeat choices count as handled only when a playlist exists.
      case R.id.shuffle_mode_on:
         this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         handled = false;
         break;
      case R.id.shuffle_mode_off:
         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         handled = false;
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
            break;
         }

         handled = false;
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
            break;
         }

         handled = false;
         break;
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
            break;
         }

         handled = false;
         break;
      // Scrolls to the current row only when the service plays our playlist and has a track;
      // otherwise a toast explains there is none.
      case R.id.goto_current_track:
         if(this.isPlayingOurPlaylist() && this.playbackService.hasTrack()) {
            this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
         } else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         }
         handled = true;
         break;
      default:
         handled = false;
         break;
      }

      return handled || super.onOptionsItemSelected(item);
   }

   /**
    * Saves scroll position and playback state every time the screen leaves the foreground.
    */
   @Override
   protected void onPause() {
      super.onPause();
      this.savePlaybackState();
      this.retainingInstance = false;
   }

   /**
    * Fills dialog 2 from the stored fields, or starts the lookup that dialog 3 waits on.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         if(this.showingTrackInfo && this.trackInfoView != null) {
            this.updateTrackInfoViews();
         }
      } else if(id == 3) {
         // Runs each time dialog 3 is shown. Live items fetch stream metadata unless their URI is
         // the last one that failed, in which case the info shows at once with an empty result.
         // Asset items read tags through an asset descriptor and other items through
         // FileFetchTask; TrackListener or InfoListener reports the result.
         final AudioItem infoItem = this.pendingTrackInfoItem;
         if(infoItem != null) {
            if(infoItem.source.isLive()) {
               if(this.isNewStatusHtml(infoItem.uri)) {
                  this.pendingTrackInfoItem = infoItem;
                  MetadataFetchTask.Listener metadataListener = new TrackListener(this, infoItem);
                  MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                  this.trackInfoTask = metadataTask;
                  metadataTask.execute(new String[]{infoItem.uri});
               } else {
                  this.showTrackInfo(infoItem, DownloadResult.empty());
               }
            } else {
               this.pendingTrackInfoItem = infoItem;
               InfoCallback fileListener = new InfoListener(this, infoItem);
               if(infoItem.isAsset()) {
                  AssetTrackInfoTask assetTask = new AssetTrackInfoTask(fileListener);
                  this.trackInfoTask = assetTask;

                  try {
                     String fileName = infoItem.uri;
                     String folder = this.playlist.folder;
                     // The asset path is folder + "/" + uri, or the uri alone when the folder is
                     // null or empty; for example folder "tones" and uri "a.mp3" give
                     // "tones/a.mp3".
                     String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                     assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                  } catch (IOException e) {
                     // When the asset cannot be opened the lookup is abandoned, and the info
                     // dialog shows only title and description, posted through the handler.
                     e.printStackTrace();
                     this.trackInfoTask = null;
                     this.pendingTrackInfoItem = null;
                     if(this.handler != null) {
                        this.handler.post(new ShowInfoRunnable(this, infoItem));
                     }
                  }
               } else {
                  FileFetchTask fileTask = new FileFetchTask(fileListener);
                  this.trackInfoTask = fileTask;
                  fileTask.execute(new String[]{infoItem.uri});
               }
            }
         } else if(this.handler != null) {
            // With no pending item, for example after a cancel, a failure toast is posted and the
            // progress dialog is removed.
            this.handler.post(new InfoFailedRunnable(this));
         }
      }

   }

   /**
    * Checks the submenu entries that match the stored shuffle and repeat modes; an unexpected
    * repeat mode checks "off".
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if(shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if(subMenu != null) {
            MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if(repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if(subMenu != null) {
            int checkedId;
            switch(this.getRepeatMode()) {
            case OFF:
               checkedId = R.id.repeat_mode_off;
               break;
            case ONE_TRACK:
               checkedId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               checkedId = R.id.repeat_mode_all;
               break;
            default:
               checkedId = R.id.repeat_mode_off;
               break;
            }

            MenuItem mi = subMenu.findItem(checkedId);
            if(mi != null) {
               mi.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * The request code is the pending menu type that checkStoragePermissionThenSet passed: 1 and 2
    * set the same type, and 3 (alarm) maps to type 4. A denied or empty result sets nothing. The
    * pending fields are cleared for every code, including those handed to super.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         // An empty result array counts as denied.
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setTrackAs(this.pendingTrackIndex, 1);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setTrackAs(this.pendingTrackIndex, 2);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setTrackAs(this.pendingTrackIndex, 4);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingRingtoneType = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * For expandable playlists, reads the manager's last status: EXPANDED triggers a fresh
    * expansion, SAVED reloads the file if it is older than 24 h, and any other status does
    * nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdManager.resume();
         PlaylistStatus status = Audio245011_PlaylistManager.readStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if(status == PlaylistStatus.SAVED) {
            this.loadPlaylistIfStale(86400000L);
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

   /**
    * retainingInstance is set here and cleared again in onPause.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves the lookup item, the failing URL, the dialog text, the menu flags and the title under
    * fixed keys that onCreate reads back.
    */
   @Override
   public void onSaveInstanceState(Bundle savedState) {
      super.onSaveInstanceState(savedState);
      if(this.pendingTrackInfoItem != null) {
         savedState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
      }

      // The key "LastBad7Html" must stay identical to the one onCreate reads.
      savedState.putString("LastBad7Html", this.lastBadHtml);
      savedState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      // The scroll offset is read live from the dialog only while it is showing; otherwise the
      // last stored value is saved.
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View sv = this.trackInfoView.findViewById(R.id.scrollview);
         if(sv != null) {
            this.trackInfoScrollY = sv.getScrollY();
            savedState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      savedState.putString("TrackInfoTitle", this.trackInfoTitle);
      savedState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      savedState.putString("TrackInfoArtist", this.trackInfoArtist);
      savedState.putString("TrackInfoYear", this.trackInfoYear);
      savedState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      savedState.putString("TrackInfoDescription", this.trackInfoDescription);
      savedState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      savedState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      savedState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      savedState.putString("StatusText", this.statusText);
   }

   @Override
   protected void onStart() {
      super.onStart();
      // The player type is read from preferences again on every start.
      this.streamType = PodcastPreferences.getPlayerType(this);
      Intent bindIntent;
      // serviceBindRequested stops a second bind while the first connection is still pending;
      // onStop clears both flags. BIND_AUTO_CREATE makes binding also start the service.
      if(!this.serviceBound && !this.serviceBindRequested) {
         this.serviceBindRequested = true;
         bindIntent = new Intent("com.veltedor.ringtonayam.audio.action.START", null, this, AudioService.class);
         bindIntent.putExtra("com.veltedor.ringtonayam.extra.PLAYER_TYPE", 0);
         this.bindService(bindIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
      }

      // Binds the cache service; its connection starts a fresh status pass each time it connects.
      if(!this.cacheServiceBound) {
         this.bindService(new Intent("com.veltedor.ringtonayam.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is registered only while its field is null, and onStop unregisters and nulls
      // it, so each start-stop pair registers it exactly once.
      if(this.audioServiceReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.veltedor.ringtonayam.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.veltedor.ringtonayam.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.veltedor.ringtonayam.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.veltedor.ringtonayam.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.veltedor.ringtonayam.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioServiceReceiver = new Audio245011.AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.registerReceiver(this.audioServiceReceiver, intentFilter);
         }
      }

      if(this.setRingtoneReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.veltedor.ringtonayam.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.veltedor.ringtonayam.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.setRingtoneReceiver = new Audio245011.SetRingtoneReceiver();
         if(this.setRingtoneReceiver != null) {
            this.registerReceiver(this.setRingtoneReceiver, intentFilter);
         }
      }

      if(this.playlistManagerReceiver == null) {
         IntentFilter playlistFilter = new IntentFilter("com.veltedor.ringtonayam.Audio245011.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("com.veltedor.ringtonayam.Audio245011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("com.veltedor.ringtonayam.Audio245011.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("com.veltedor.ringtonayam.Audio245011.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.veltedor.ringtonayam.Audio245011.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.playlistManagerReceiver = new Audio245011.PlaylistManagerReceiver();
         if(this.playlistManagerReceiver != null) {
            this.registerReceiver(this.playlistManagerReceiver, playlistFilter);
         }
      }

      // Refreshes the controls even before the bind completes; with no service yet the seek bar is
      // disabled.
      this.updatePlaybackUi();
   }

   /**
    * Tears down in the reverse of onStart: saves, cancels the cache pass, unbinds both services
    * and unregisters the receivers.
    */
   @Override
   protected void onStop() {
      super.onStop();
      // Saves the playlist file on every stop of an expandable playlist unless the manager is
      // already saving.
      if(this.playlistExpandable && !Audio245011_PlaylistManager.isSaving(this)) {
         this.savePlaylistToFile();
      }

      if(this.cacheStatusTask != null) {
         this.cacheStatusTask.cancel(true);
         this.cacheStatusTask = null;
      }

      // Unbinding when only a bind was requested covers a connection that has not completed; both
      // flags are reset so onStart binds again.
      if(this.serviceBound || this.serviceBindRequested) {
         this.unbindService(this.playbackConnection);
         this.serviceBound = false;
         this.serviceBindRequested = false;
      }

      this.stopBlinking();

      if(this.cacheServiceBound) {
         this.unbindService(this.cacheConnection);
         this.cacheServiceBound = false;
      }

      if(this.audioServiceReceiver != null) {
         this.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.setRingtoneReceiver != null) {
         this.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if(this.playlistManagerReceiver != null) {
         this.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      // Dropping the cached title and seek bar views makes the next setTrackTitle and
      // updatePlaybackUi look them up again, which also refreshes the title from the service.
      this.trackTitleView = null;
      this.seekBar = null;
      this.stopRefreshAnimation();
   }

   /**
    * A toolbar color of -1 leaves the controls' background unchanged; the foreground color goes to
    * applyThemeColors, where -1 means derive it from the theme.
    */
   @Override
   protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor) {
      if(toolbarColor != -1) {
         this.toolbarColor = toolbarColor;
         LinearLayout llMusic = (LinearLayout)this.findViewById(R.id.music_controls);
         if(llMusic != null) {
            llMusic.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyThemeColors(foregroundColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Looks up the seek bar again on each call. It is enabled only while the service plays our
    * playlist; then its maximum, position and both time labels are set from the service, and the
    * play/pause buttons are updated.
    */
   private void updatePlaybackUi() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.playbackService != null && this.isPlayingOurPlaylist()) {
            this.seekBar.setEnabled(true);
            if(this.playbackService.hasTrack()) {
               this.seekBar.setMax(this.playbackService.getDuration());
               // The title is taken from the service only when the cached view reference was
               // cleared, as playTrack and onStop do, so an error or status title is not
               // overwritten on every refresh.
               if(this.trackTitleView == null) {
                  this.setTrackTitle(this.playbackService.getNowPlayingText());
               }

               // A value of -1 for position or duration means unknown and shows "0:00".
               int position = this.playbackService.getPosition();
               if(position != -1) {
                  this.seekBar.setProgress(position);
                  this.setCurrentTimeText(TimeFormatter.format(position));
               } else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTimeText("0:00");
               }

               int duration = this.playbackService.getDuration();
               if(duration != -1) {
                  this.setTotalTimeText(TimeFormatter.format(duration));
               } else {
                  this.setTotalTimeText("0:00");
               }

               // Starts the one-second tick; seekBarUpdater then keeps itself going while playback
               // lasts.
               if(this.playbackService.isPlaying()) {
                  this.seekBar.postDelayed(this.seekBarUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // A drag seeks only when the service plays our playlist, but the time label follows
            // the thumb either way; programmatic setProgress calls have fromUser false and are
            // ignored.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if(fromUser && Audio245011.this.playbackService != null) {
                     if(Audio245011.this.isPlayingOurPlaylist()) {
                        Audio245011.this.playbackService.seekTo(progress);
                     }

                     Audio245011.this.setCurrentTimeText(TimeFormatter.format(progress));
                  }

               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            this.updatePlayPauseButtons(this.playbackService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
         }
      }

   }

   /**
    * Exactly one of play and pause is visible: pause only when playing is true and the service is
    * on our playlist. Example: a Preparing broadcast passes true, so pause shows before sound
    * starts.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause = playing && this.isPlayingOurPlaylist();
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * Starts the timer whose runnable toggles the current-time label.
    */
   private void startBlinking() {
      if(this.blinkTimer != null) {
         this.blinkTimer.start();
      }

   }

   /**
    * Stops the timer and makes the time label visible again, so a stop in mid-blink does not leave
    * it hidden; this needs the label to have been looked up.
    */
   private void stopBlinking() {
      if(this.blinkTimer != null && this.currentTimeView != null) {
         this.blinkTimer.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }

   }

   /**
    * Puts the seek bar and time label back at zero, looking up the bar if it was dropped in
    * onStop.
    */
   private void resetSeekBar() {
      if(this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if(this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTimeText("0:00");
   }

   /**
    * True only when the cache service is bound, the URI is non-empty, and a file exists at the
    * cache path for it.
    */
   private boolean isCachedFileAvailable(String uri) {
      return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
   }

   // Hands the new playlist to the playback service, keeping the track it is currently on.
   private void syncServicePlaylist(Playlist newPlaylist) {
      // With no service or a null new playlist nothing happens; when the service holds no playlist
      // the new one is handed over directly.
      if(this.playbackService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.playbackService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.reset();
            // Skipped when the service's playlist is the same as ours; if it is neither ours nor a
            // match for the new one, the method returns without handing anything over, so a
            // foreign playlist keeps playing.
            if(!servicePlaylist.isSameAs(this.playlist)) {
               if(!servicePlaylist.matches(newPlaylist)) {
                  return;
               }

               // Example: the service is at index 3, but item 3 of the new playlist is not what is
               // playing; if the playing item is found at 5, the new playlist's cursor becomes 5.
               int index = servicePlaylist.getCurrentIndex();
               // The service's index is kept only while it points, in the new playlist, at the item
               // being played. Otherwise the item is looked up in the new playlist, first as an
               // item and then by URI. -1 leaves the new playlist's own index unchanged.
               if(index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.playbackService.getCurrentItem())) {
                  AudioItem currentItem = this.playbackService.getCurrentItem();
                  if(currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if(index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // Copies the service's player state so the new playlist reports playing or paused like
            // the one it replaces.
            newPlaylist.playerState = this.playbackService.getPlayerState();
         }

         this.playbackService.setPlaylist(newPlaylist);
         this.playbackService.startIndex = 0;
      }

   }

   /**
    * Asks the manager service to load the saved playlist; maxAge is in milliseconds. The reply
    * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
    */
   private void loadPlaylistIfStale(long maxAge) {
      Intent loadIntent = new Intent("com.veltedor.ringtonayam.Audio245011.PlaylistManager.action.LOAD", null, this, Audio245011_PlaylistManager.class);
      loadIntent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME", "Audio245011_playlist.json");
      loadIntent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      this.startService(loadIntent);
   }

   /**
    * The intent carries only the file name, so the playlist itself goes through the manager's
    * static current-playlist slot, which must be set before the service starts.
    */
   private void savePlaylistToFile() {
      Intent saveIntent = new Intent("com.veltedor.ringtonayam.Audio245011.PlaylistManager.action.SAVE", null, this, Audio245011_PlaylistManager.class);
      saveIntent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME", "Audio245011_playlist.json");
      Audio245011_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(saveIntent);
   }

   /**
    * The label view is looked up lazily and cached, so later calls skip findViewById.
    */
   private void setTotalTimeText(String text) {
      if(this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }

   }

   private void setCurrentTimeText(String text) {
      if(this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }

   }

   /**
    * Reads the stored mode name, defaulting to SEQUENTIAL; valueOf throws IllegalArgumentException
    * for a name that is not a constant. The playlist, service and SEQUENTIAL fallbacks apply only
    * when the preferences are unavailable.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences sp = this.getSharedPreferences("com.veltedor.ringtonayam.AudioActivity", Context.MODE_PRIVATE);
      if(sp != null) {
         String shuffleModeText = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeText);
      }

      if(shuffleMode == null) {
         if(this.playlist != null) {
            shuffleMode = this.playlist.shuffleMode;
         } else if(this.playbackService != null) {
            shuffleMode = this.playbackService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   /**
    * Same as getShuffleMode for the repeat mode, defaulting to OFF.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences sp = this.getSharedPreferences("com.veltedor.ringtonayam.AudioActivity", Context.MODE_PRIVATE);
      if(sp != null) {
         String repeatModeText = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         repeatMode = Playlist.RepeatMode.valueOf(repeatModeText);
      }

      if(repeatMode == null) {
         if(this.playlist != null) {
            repeatMode = this.playlist.repeatMode;
         } else if(this.playbackService != null) {
            repeatMode = this.playbackService.getRepeatMode();
         } else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   /**
    * SHUFFLE keeps the current drawable and tints it active; any other mode resets the drawable
    * and tints it inactive.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
      ImageButton ivShuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(ivShuffle != null) {
         switch(shuffleMode) {
         case SEQUENTIAL:
            ivShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            ivShuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         case SHUFFLE:
            ivShuffle.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            ivShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            ivShuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         }
      }

   }

   /**
    * ONE_TRACK swaps in the repeat-one drawable; ONE_TRACK and ALL_TRACKS end tinted active, and
    * OFF or any other value inactive.
    */
   private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
      ImageView ivRepeatMode = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(ivRepeatMode != null) {
         switch(repeatMode) {
         case OFF:
            ivRepeatMode.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            ivRepeatMode.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         case ONE_TRACK:
            ivRepeatMode.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            ivRepeatMode.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            break;
         case ALL_TRACKS:
            ivRepeatMode.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            ivRepeatMode.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            ivRepeatMode.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            ivRepeatMode.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            ivRepeatMode.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         }
      }

   }

   /**
    * Applies the mode to our playlist and shuffles it at once, then to the service's playlist.
    * That one is shuffled only when it does not share order with ours, so a playlist shared by
    * both is not shuffled twice. The icon, list and stored preference follow; commit writes
    * synchronously.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = shuffleMode;
         if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist plst = null;
      if(this.playbackService != null) {
         plst = this.playbackService.getPlaylist();
      }

      if(plst != null) {
         plst.shuffleMode = shuffleMode;
         if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            boolean shuffled = true;
            if(this.playlist != null) {
               shuffled = !plst.sharesOrderWith(this.playlist);
            }

            if(shuffled) {
               plst.shuffle();
            }
         }
      }

      this.updateShuffleIcon(shuffleMode);
      if(this.recyclerView.getAdapter() != null) {
         this.recyclerView.getAdapter().notifyDataSetChanged();
      }
      SharedPreferences sp = this.getSharedPreferences("com.veltedor.ringtonayam.AudioActivity", Context.MODE_PRIVATE);
      if(sp != null) {
         SharedPreferences.Editor editor = sp.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * Applies the repeat mode to the service, then our playlist, icon and stored preference, and
    * confirms with a toast when a message is given.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      if(this.playbackService != null) {
         this.playbackService.setRepeatMode(repeatMode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }

      this.updateRepeatIcon(repeatMode);
      SharedPreferences sp = this.getSharedPreferences("com.veltedor.ringtonayam.AudioActivity", Context.MODE_PRIVATE);
      if(sp != null) {
         SharedPreferences.Editor editor = sp.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * Moves the cursor, then starts playback only when the adapter has an item at that index and
    * the service reference exists.
    */
   private void playTrack(int index) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
      AudioItem itemAtIndex = null;
      if(adapter != null) {
         itemAtIndex = (AudioItem)adapter.getItem(index);
      }

      if(itemAtIndex != null && this.playbackService != null) {
         this.playbackService.setPlaylist(this.playlist);
         this.playbackService.startIndex = 0;
         this.playbackService.setAutoPlay(false);
         Intent playIntent = new Intent(this.playbackService.getPlayAction(), null, this, this.playbackService.getClass());
         playIntent.putExtra("com.veltedor.ringtonayam.extra.TRACK_INDEX", index);
         this.startService(playIntent);
         // Clearing the title view makes updatePlaybackUi fetch the new track's title.
         this.trackTitleView = null;
         // If the connection dropped, the same play intent is used to bind again; otherwise the
         // controls refresh at once.
         if(!this.serviceBound) {
            this.serviceBindRequested = true;
            this.bindService(playIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
         } else {
            this.updatePlaybackUi();
         }
      }

   }

   /**
    * True only when the service and our playlist both exist and the service's playlist matches
    * ours; most of the playback UI is gated on this.
    */
   private boolean isPlayingOurPlaylist() {
      boolean isOurPlaylist = true;
      if(this.playbackService == null || this.playlist == null || !this.playlist.matches(this.playbackService.getPlaylist())) {
         isOurPlaylist = false;
      }

      return isOurPlaylist;
   }

   /**
    * Collapses the refresh action view and drops any deferred start.
    */
   void stopRefreshAnimation() {
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.startProgressWhenReady = false;
   }

   /**
    * statusText keeps the title so it survives recreation; the view itself is looked up lazily.
    */
   private void setTrackTitle(String title) {
      this.statusText = title;
      if(this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(title);
      }

   }

   /**
    * Records the choice, then: without storage permission, shows a rationale dialog when the
    * system asks for one, or else requests the permission directly with the menu type as request
    * code, answered in onRequestPermissionsResult. With permission it sets the track at once,
    * mapping 3 to type 4, and clears the pending choice.
    */
   private void checkStoragePermissionThenSet(final int ringtoneType, final int position) {
      this.pendingRingtoneType = ringtoneType;
      this.pendingTrackIndex = position;
      if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String message = this.getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int whichButton) {
                  // The positive button asks the system and keeps the pending choice. The negative
                  // button and any other drop the choice.
                  switch(whichButton) {
                  case DialogInterface.BUTTON_NEGATIVE:
                     Audio245011.this.pendingRingtoneType = -1;
                     Audio245011.this.pendingTrackIndex = -1;
                     return;
                  case DialogInterface.BUTTON_POSITIVE:
                     ActivityCompat.requestPermissions(Audio245011.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio245011.this.pendingRingtoneType);
                     return;
                  default:
                     Audio245011.this.pendingRingtoneType = -1;
                     Audio245011.this.pendingTrackIndex = -1;
                  }
               }
            };
            DialogInterface.OnCancelListener oc = new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio245011.this.pendingRingtoneType = -1;
                  Audio245011.this.pendingTrackIndex = -1;
               }
            };
            this.showPermissionDialog(message, cl, oc);
         } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
         }
      } else {
         switch(ringtoneType) {
         case 1:
            this.setTrackAs(position, 1);
            break;
         case 2:
            this.setTrackAs(position, 2);
            break;
         case 3:
            this.setTrackAs(position, 4);
         }

         this.pendingRingtoneType = -1;
         this.pendingTrackIndex = -1;
      }

   }

   /**
    * Below API 23 (M) there is no runtime write-settings check, so access counts as granted.
    */
   private boolean canWriteSystemSettings() {
      boolean canWriteSystemSettings = true;
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         canWriteSystemSettings = Settings.System.canWrite(this);
      }

      return canWriteSystemSettings;
   }

   /**
    * One click listener serves both buttons and tells them apart by the DialogInterface button
    * constant.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener cl, DialogInterface.OnCancelListener oc) {
      (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, cl).setNegativeButton(android.R.string.cancel, cl).setOnCancelListener(oc).create().show();
   }

   /**
    * Records the choice and asks whether to open the system write-settings screen for this
    * package; the result returns to onActivityResult under code 50.
    */
   private void checkWriteSettingsThenSet(final int ringtoneType, final int position) {
      this.pendingRingtoneType = ringtoneType;
      this.pendingTrackIndex = position;
      String message = this.getString(R.string.write_settings_permission_request);
      DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int whichButton) {
            // Only the positive button keeps the pending choice, since it is needed again
            // when the settings screen returns.
            switch(whichButton) {
            case DialogInterface.BUTTON_NEGATIVE:
               Audio245011.this.pendingRingtoneType = -1;
               Audio245011.this.pendingTrackIndex = -1;
               return;
            case DialogInterface.BUTTON_POSITIVE:
               Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
               settingsIntent.setData(Uri.parse("package:com.veltedor.ringtonayam"));
               Audio245011.this.startActivityForResult(settingsIntent, 50);
               return;
            default:
               Audio245011.this.pendingRingtoneType = -1;
               Audio245011.this.pendingTrackIndex = -1;
            }
         }
      };
      DialogInterface.OnCancelListener oc = new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio245011.this.pendingRingtoneType = -1;
            Audio245011.this.pendingTrackIndex = -1;
         }
      };
      this.showPermissionDialog(message, cl, oc);
   }

   /**
    * Telephony is assumed unless the manager reports PHONE_TYPE_NONE, so a missing
    * TelephonyManager counts as telephony.
    */
   private boolean hasTelephony() {
      boolean hasTelephony = true;
      TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
      if(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
         hasTelephony = false;
      }

      return hasTelephony;
   }

   /**
    * Needs external storage in the "mounted" state, otherwise a toast names the type. Live streams
    * are refused, and so is a ringtone (type 1) without telephony. Otherwise SetRingtoneService
    * receives the item, the playlist folder and the type. The type must be 1, 2 or 4, because
    * getTypeLabel throws for any other.
    */
   private void setTrackAs(int trackIndex, int ringtoneType) {
      String state = Environment.getExternalStorageState();
      if("mounted".equals(state)) {
         if(this.playlist != null) {
            AudioItem item = null;
            if(this.playlist.isValidIndex(trackIndex)) {
               item = this.playlist.getItem(trackIndex);
            }

            if(item != null) {
               if(item.source.isLive()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
               } else if(!this.hasTelephony() && ringtoneType == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.veltedor.ringtonayam.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.veltedor.ringtonayam.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  intent.putExtra("com.veltedor.ringtonayam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  this.startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
      }

   }

   /**
    * Stores in this activity's private preferences the first fully visible row, plus the
    * playlist's player state and current index. refreshTrackList reads listIndex back to restore
    * the scroll position.
    */
   private void savePlaybackState() {
      if(this.layoutManager != null) {
         int firstRow = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         // -1 means no row is fully visible, for example an empty list, and is stored as 0.
         if(firstRow == -1) {
            firstRow = 0;
         }

         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
               editor.putInt("listIndex", firstRow);
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }

   }

   /**
    * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
    * saved by savePlaybackState.
    */
   private void refreshTrackList() {
      if(this.recyclerView != null) {
         if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio245011));
         } else {
            AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if(prefs != null) {
            int firstRow = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
               this.layoutManager.scrollToPosition(firstRow);
            }
         }

         // A queued refresh plays track 0 when the service is stopped, or paused on a different
         // playlist (the && binds before ||); either way the flag is cleared.
         if(this.pendingRefresh && this.playlist != null && this.playbackService != null) {
            boolean isSame = this.playlist.matches(this.playbackService.getPlaylist());
            if(this.playbackService.isStopped() || this.playbackService.isPaused() && !isSame) {
               this.playTrack(0);
            }

            this.pendingRefresh = false;
         }
      }

   }

   /**
    * Unlike onCreate's fixed playlist, this shell carries no resources: the resource ids travel as
    * extras, the shell goes through the static slot, and the manager expands it, saves it and
    * broadcasts PLAYLIST_EXPANDED.
    */
   private void expandPlaylist() {
      Intent expandIntent = new Intent("com.veltedor.ringtonayam.Audio245011.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio245011_PlaylistManager.class);
      Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
      pb.playlistId = "Audio245011/playlist_723677_591227_245011";
      pb.source = Playlist.PlaylistSource.AUTOMATIC;
      pb.shuffleMode = this.getShuffleMode();
      pb.repeatMode = this.getRepeatMode();
      pb.className = this.getClass().getName();
      Audio245011_PlaylistManager.setCurrentPlaylist(pb.build());
      expandIntent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILES_RES_ID", R.array.Audio245011_track_files);
      expandIntent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio245011_track_titles);
      expandIntent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio245011_track_descriptions);
      expandIntent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio245011_track_types);
      expandIntent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME", "Audio245011_playlist.json");
      expandIntent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(expandIntent);
      this.startRefreshAnimation();
   }

   /**
    * Expands the refresh action if the menu exists; otherwise the start is deferred through
    * startProgressWhenReady.
    */
   private void startRefreshAnimation() {
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
         this.startProgressWhenReady = false;
      } else {
         this.startProgressWhenReady = true;
      }

   }

   /**
    * Maps set-as types 1, 2 and 4 to their labels; any other value throws
    * IllegalArgumentException.
    */
   private String getTypeLabel(int ringtoneType) {
      String label;
      switch(ringtoneType) {
      case 1:
         label = this.getString(R.string.ringtone);
         break;
      case 2:
         label = this.getString(R.string.notification_sound);
         break;
      case 4:
         label = this.getString(R.string.alarm_sound);
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return label;
   }

   /**
    * One Toast is reused, so repeated shuffle or repeat taps replace its text instead of queuing
    * new toasts; null or empty messages are ignored.
    */
   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }

   }

   /**
    * Sets the active and inactive colors, then tints every control; the play, pause, prev and next
    * icons and the texts get the active color.
    */
   private void applyThemeColors(int foregroundColor) {
      if(foregroundColor == -1) {
         // A zero from resolveThemeAttr leaves the active color as it was.
         int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
         if(toolbarTheme != 0) {
            this.activeColor = ThemeUtils.readControlColor(ThemeUtils.themeFor(this, toolbarTheme));
         }
      } else {
         this.activeColor = foregroundColor;
      }

      // Inactive defaults to active and is blended only when a toolbar theme is found.
      this.inactiveColor = this.activeColor;
      int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if(theme != 0) {
         this.inactiveColor = ThemeUtils.blendColor(ThemeUtils.themeFor(this, theme), this.activeColor);
      }

      ImageView iconView = (ImageView)this.findViewById(R.id.play);
      if(iconView != null) {
         iconView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      iconView = (ImageView)this.findViewById(R.id.pause);
      if(iconView != null) {
         iconView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView tv = (TextView)this.findViewById(R.id.track_title);
      if(tv != null) {
         tv.setTextColor(this.activeColor);
      }

      tv = (TextView)this.findViewById(R.id.time_current);
      if(tv != null) {
         tv.setTextColor(this.activeColor);
      }

      iconView = (ImageView)this.findViewById(R.id.prev);
      if(iconView != null) {
         iconView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      iconView = (ImageView)this.findViewById(R.id.next);
      if(iconView != null) {
         iconView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      // Shuffle and repeat start inactive here; updateShuffleIcon and updateRepeatIcon later
      // retint them according to the mode.
      iconView = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(iconView != null) {
         iconView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      iconView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(iconView != null) {
         iconView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      tv = (TextView)this.findViewById(R.id.time_total);
      if(tv != null) {
         tv.setTextColor(this.activeColor);
      }

   }

   /**
    * Example: title "Song", artist "A", album "B" gives "Song (A, B)", and with only an album
    * "Song (B)". An empty title falls back to the URI or "", skipping the parenthesis and the URI
    * suffix. The result is always wrapped in listening_to.
    */
   private String buildNowPlayingText(AudioItem audioItem) {
      String displayTitle = "";
      if(audioItem != null) {
         displayTitle = audioItem.title;
         if(displayTitle == null || displayTitle.length() <= 0) {
            String uri = audioItem.uri;
            if(uri != null && uri.length() > 0) {
               displayTitle = audioItem.uri;
            } else {
               displayTitle = "";
            }
         } else {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = false;
            if(artist != null && artist.length() > 0) {
               hasArtist = true;
            }

            boolean hasAlbum = false;
            if(album != null && album.length() > 0) {
               hasAlbum = true;
            }

            boolean hasYear = false;
            if(year != null && year.length() > 0) {
               hasYear = true;
            }

            if(hasArtist || hasAlbum || hasYear) {
               displayTitle = displayTitle + " (";
               if(hasArtist) {
                  displayTitle = displayTitle + artist;
                  if(hasAlbum) {
                     displayTitle = displayTitle + ", " + album;
                  }

                  if(hasYear) {
                     displayTitle = displayTitle + ", " + year;
                  }
               } else if(hasAlbum) {
                  displayTitle = displayTitle + album;
                  if(hasYear) {
                     displayTitle = displayTitle + ", " + year;
                  }
               } else if(hasYear) {
                  displayTitle = displayTitle + year;
               }

               displayTitle = displayTitle + ")";
            }

            if(audioItem.showsUri()) {
               if(displayTitle.length() > 0) {
                  displayTitle = displayTitle + " ";
               }

               displayTitle = displayTitle + audioItem.uri;
            }
         }
      }

      return this.getString(R.string.listening_to, new Object[]{displayTitle});
   }

   /**
    * Forgets the finished lookup, as showTrackInfo does, and resets the saved scroll offset.
    */
   void resetTrackInfo() {
      this.trackInfoTask = null;
      this.pendingTrackInfoItem = null;
      this.trackInfoScrollY = 0;
   }

   /**
    * Fills the info dialog's views, when they exist: each field's heading, divider and text are
    * shown only for a non-empty value, and an empty title shows track_has_no_title.
    */
   void updateTrackInfoViews() {
      if(this.trackInfoView != null) {
         TextView tv = (TextView)this.trackInfoView.findViewById(R.id.title_text);
         if(tv != null) {
            if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
               tv.setText(this.trackInfoTitle);
            } else {
               tv.setText(this.getString(R.string.track_has_no_title));
            }
         }

         View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
         View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
         TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
         if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
            if(artistHeading != null) {
               artistHeading.setVisibility(View.VISIBLE);
            }

            if(artistLine != null) {
               artistLine.setVisibility(View.VISIBLE);
            }

            if(artistText != null) {
               artistText.setText(this.trackInfoArtist);
               artistText.setVisibility(View.VISIBLE);
            }
         } else {
            if(artistHeading != null) {
               artistHeading.setVisibility(View.GONE);
            }

            if(artistLine != null) {
               artistLine.setVisibility(View.GONE);
            }

            if(artistText != null) {
               artistText.setVisibility(View.GONE);
            }
         }

         View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
         View albumLine = this.trackInfoView.findViewById(R.id.album_line);
         TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
         if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
            if(albumHeading != null) {
               albumHeading.setVisibility(View.VISIBLE);
            }

            if(albumLine != null) {
               albumLine.setVisibility(View.VISIBLE);
            }

            if(albumText != null) {
               albumText.setText(this.trackInfoAlbum);
               albumText.setVisibility(View.VISIBLE);
            }
         } else {
            if(albumHeading != null) {
               albumHeading.setVisibility(View.GONE);
            }

            if(albumLine != null) {
               albumLine.setVisibility(View.GONE);
            }

            if(albumText != null) {
               albumText.setVisibility(View.GONE);
            }
         }

         View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
         View yearLine = this.trackInfoView.findViewById(R.id.year_line);
         TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
         if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
            if(yearHeading != null) {
               yearHeading.setVisibility(View.VISIBLE);
            }

            if(yearLine != null) {
               yearLine.setVisibility(View.VISIBLE);
            }

            if(yearText != null) {
               yearText.setText(this.trackInfoYear);
               yearText.setVisibility(View.VISIBLE);
            }
         } else {
            if(yearHeading != null) {
               yearHeading.setVisibility(View.GONE);
            }

            if(yearLine != null) {
               yearLine.setVisibility(View.GONE);
            }

            if(yearText != null) {
               yearText.setVisibility(View.GONE);
            }
         }

         View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
         View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
         TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
         if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
            if(shoutcastHeading != null) {
               shoutcastHeading.setVisibility(View.VISIBLE);
            }

            if(shoutcastLine != null) {
               shoutcastLine.setVisibility(View.VISIBLE);
            }

            if(shoutcastText != null) {
               shoutcastText.setText(this.trackInfoShoutcast);
               shoutcastText.setVisibility(View.VISIBLE);
            }
         } else {
            if(shoutcastHeading != null) {
               shoutcastHeading.setVisibility(View.GONE);
            }

            if(shoutcastLine != null) {
               shoutcastLine.setVisibility(View.GONE);
            }

            if(shoutcastText != null) {
               shoutcastText.setVisibility(View.GONE);
            }
         }

         View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
         View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
         TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
         if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
            if(descriptionHeading != null) {
               descriptionHeading.setVisibility(View.VISIBLE);
            }

            if(descriptionLine != null) {
               descriptionLine.setVisibility(View.VISIBLE);
            }

            if(descriptionText != null) {
               descriptionText.setText(this.trackInfoDescription);
               descriptionText.setVisibility(View.VISIBLE);
               // Posted so the scroll runs after the new text is laid out, restoring
               // trackInfoScrollY; it runs only when a description is shown.
               final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
               if(scrollView != null) {
                  scrollView.post(new Runnable() {
                     @Override
                     public final void run() {
                        scrollView.scrollTo(0, Audio245011.this.trackInfoScrollY);
                     }
                  });
               }
            }
         } else {
            if(descriptionHeading != null) {
               descriptionHeading.setVisibility(View.GONE);
            }

            if(descriptionLine != null) {
               descriptionLine.setVisibility(View.GONE);
            }

            if(descriptionText != null) {
               descriptionText.setVisibility(View.GONE);
            }
         }
      }
   }

   /**
    * Clears the lookup state at once, then posts the dialog work to the handler: the progress
    * dialog is removed and dialog 2 shown with the collected text.
    */
   void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
      this.trackInfoTask = null;
      this.pendingTrackInfoItem = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               Audio245011.this.removeDialog(3);
               String newLine = System.getProperty("line.separator");
               // A result other than DownloadResult.empty() adds the server description under the
               // title after two line separators and builds a status block: online when
               // serverStatus is non-zero, then current and unique, peak and maximum listeners and
               // bitrate, one per line.
               if(result != null && result != DownloadResult.empty()) {
                  if(result.getDescription().length() > 0) {
                     Audio245011.this.trackInfoTitle = audioItem.title + newLine + newLine + result.getDescription();
                  } else {
                     Audio245011.this.trackInfoTitle = audioItem.title;
                  }

                  Audio245011.this.trackInfoShoutcast = (result.serverStatus != 0?Audio245011.this.getString(R.string.metadata_status_online):Audio245011.this.getString(R.string.metadata_status_offline)) + newLine + Audio245011.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)}) + newLine + Audio245011.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)}) + newLine + Audio245011.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)}) + newLine + Audio245011.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
               } else {
                  Audio245011.this.trackInfoTitle = audioItem.title;
                  Audio245011.this.trackInfoShoutcast = "";
               }

               // Artist, album and year are blanked for this path, and the scroll offset goes back
               // to the top.
               Audio245011.this.trackInfoArtist = "";
               Audio245011.this.trackInfoAlbum = "";
               Audio245011.this.trackInfoYear = "";
               Audio245011.this.trackInfoDescription = audioItem.description;
               Audio245011.this.trackInfoScrollY = 0;
               Audio245011.this.showingTrackInfo = true;
               Audio245011.this.showDialog(2);
               Audio245011.this.isNewStatusHtml(audioItem.uri);
            }
         });
      }

   }

   /**
    * Example: with lastBadHtml "u", the URI "u" gives false and "v" gives true; a null URI gives
    * false.
    */
   private boolean isNewStatusHtml(String uri) {
      return uri != null && !uri.equals(this.lastBadHtml);
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.veltedor.ringtonayam.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.veltedor.ringtonayam.SetRingtoneService.ERROR".equals(action);
         }

      }
   }

   /**
    * Installs playlists that the manager loaded or expanded, and starts an expansion when nothing
    * could be loaded.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.veltedor.ringtonayam.Audio245011.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean playbackUpdateNeeded = true;
            // Decided before the playlist is replaced, so it compares against the old one: true
            // when the service is bound and holds no playlist or one matching ours.
            if(Audio245011.this.playbackService == null || Audio245011.this.playbackService.getPlaylist() != null && !Audio245011.this.playbackService.getPlaylist().matches(Audio245011.this.playlist)) {
               playbackUpdateNeeded = false;
            }

            Playlist.RepeatMode repeatMode = Audio245011.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio245011.this.getShuffleMode();
            // The loaded playlist arrives through the manager's static slot and takes the stored
            // repeat and shuffle modes before it is synced and shown.
            Playlist plst = Audio245011_PlaylistManager.getCurrentPlaylist();
            if(plst != null) {
               Audio245011.this.playlist = plst;
               Audio245011.this.playlist.repeatMode = repeatMode;
               Audio245011.this.playlist.shuffleMode = shuffleMode;
               Audio245011.this.syncServicePlaylist(Audio245011.this.playlist);
               Audio245011.this.refreshTrackList();
               Audio245011.this.updateShuffleIcon(Audio245011.this.getShuffleMode());
               Audio245011.this.updateRepeatIcon(Audio245011.this.getRepeatMode());
               // Saved again after installing, through the same static slot.
               Audio245011.this.savePlaylistToFile();
               if(playbackUpdateNeeded) {
                  Audio245011.this.playbackService.setPlaylist(Audio245011.this.playlist);
                  Audio245011.this.playbackService.startIndex = 0;
               }

               Audio245011.this.updatePlaybackUi();
               // A paused service on our playlist starts the blink again.
               if(Audio245011.this.playbackService != null && Audio245011.this.isPlayingOurPlaylist() && Audio245011.this.playbackService.getPlayerState() == AudioService.PlayerState.Paused) {
                  Audio245011.this.startBlinking();
               }
            }
         } else if("com.veltedor.ringtonayam.Audio245011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved playlist exists, so it is rebuilt from the resources.
            Audio245011.this.expandPlaylist();
         } else if("com.veltedor.ringtonayam.Audio245011.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same install as for PLAYLIST_LOADED but without saving, since the expand request
            // asked the manager to save; the refresh animation ends in any case.
            boolean playbackUpdateNeeded = true;
            if(Audio245011.this.playbackService == null || Audio245011.this.playbackService.getPlaylist() != null && !Audio245011.this.playbackService.getPlaylist().matches(Audio245011.this.playlist)) {
               playbackUpdateNeeded = false;
            }

            Playlist.RepeatMode repeatMode = Audio245011.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio245011.this.getShuffleMode();
            Playlist plst = Audio245011_PlaylistManager.getCurrentPlaylist();
            if(plst != null) {
               Audio245011.this.playlist = plst;
               Audio245011.this.playlist.repeatMode = repeatMode;
               Audio245011.this.playlist.shuffleMode = shuffleMode;
               Audio245011.this.syncServicePlaylist(Audio245011.this.playlist);
               Audio245011.this.refreshTrackList();
               Audio245011.this.updateShuffleIcon(Audio245011.this.getShuffleMode());
               Audio245011.this.updateRepeatIcon(Audio245011.this.getRepeatMode());
               if(playbackUpdateNeeded) {
                  Audio245011.this.playbackService.setPlaylist(Audio245011.this.playlist);
                  Audio245011.this.playbackService.startIndex = 0;
               }
            }

            Audio245011.this.stopRefreshAnimation();
         } else if(!"com.veltedor.ringtonayam.Audio245011.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.veltedor.ringtonayam.Audio245011.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Only an ERROR with status ERROR_EXPANDING ends the refresh animation, and
            // PLAYLIST_SAVED needs no action; valueOf throws for an unknown status name.
            String status = intent.getStringExtra("com.veltedor.ringtonayam.PlaylistManager.extra.STATUS");
            if(status != null) {
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch(playlistStatus) {
               case ERROR_EXPANDING:
                  Audio245011.this.stopRefreshAnimation();
                  break;
               default:
                  break;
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
    * Ignores every broadcast unless the service is playing our playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(Audio245011.this.isPlayingOurPlaylist()) {
            if("com.veltedor.ringtonayam.broadcast.STATE_CHANGED".equals(action)) {
               String state = intent.getStringExtra("com.veltedor.ringtonayam.extra.STATE");
               intent.getIntExtra("com.veltedor.ringtonayam.extra.PLAYER_TYPE", 0);
               switch(AudioService.PlayerState.valueOf(state)) {
               // Preparing shows pause, stops the blink and zeroes the position before any sound
               // begins.
               case Preparing:
                  if(Audio245011.this.playbackService != null) {
                     Audio245011.this.setTrackTitle(Audio245011.this.playbackService.getNowPlayingText());
                  }

                  Audio245011.this.updatePlayPauseButtons(true);
                  Audio245011.this.stopBlinking();
                  if(Audio245011.this.seekBar != null) {
                     Audio245011.this.seekBar.setProgress(0);
                  }

                  Audio245011.this.setCurrentTimeText("0:00");
                  break;
               case Stopped:
                  Audio245011.this.resetSeekBar();
                  Audio245011.this.updatePlayPauseButtons(false);
                  Audio245011.this.stopBlinking();
                  // Stopped clears the title unless it already shows the no_track placeholder.
                  if(Audio245011.this.statusText != null && !Audio245011.this.statusText.equals(Audio245011.this.getString(R.string.no_track))) {
                     Audio245011.this.setTrackTitle("");
                  }
                  break;
               case Playing:
                  Audio245011.this.updatePlaybackUi();
                  Audio245011.this.updatePlayPauseButtons(true);
                  Audio245011.this.stopBlinking();
                  break;
               case Paused:
                  Audio245011.this.updatePlayPauseButtons(false);
                  Audio245011.this.startBlinking();
                  break;
               default:
                  break;
               }

               // Each state change redraws the list so the rows follow the player's state.
               RecyclerView.Adapter adapter = Audio245011.this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if("com.veltedor.ringtonayam.broadcast.POSITION_CHANGED".equals(action)) {
               if(Audio245011.this.seekBar != null) {
                  int seekPosition = intent.getIntExtra("com.veltedor.ringtonayam.extra.SEEK_POSITION", 0);
                  Audio245011.this.seekBar.setProgress(seekPosition);
                  Audio245011.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
               }
            } else if("com.veltedor.ringtonayam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               // Empty text becomes no_track; while the player is stopped, new text is blanked
               // unless the title already shows no_track.
               String nowPlaying = intent.getStringExtra("com.veltedor.ringtonayam.extra.NOW_PLAYING_TEXT");
               if(nowPlaying != null && nowPlaying.length() != 0) {
                  if(Audio245011.this.playbackService != null && Audio245011.this.playbackService.getPlayerState() == AudioService.PlayerState.Stopped && Audio245011.this.statusText != null && !Audio245011.this.statusText.equals(Audio245011.this.getString(R.string.no_track))) {
                     nowPlaying = "";
                  }
               } else {
                  nowPlaying = Audio245011.this.getString(R.string.no_track);
               }

               Audio245011.this.setTrackTitle(nowPlaying);
            } else if(!"com.veltedor.ringtonayam.broadcast.TRACK_CHANGED".equals(action) && "com.veltedor.ringtonayam.broadcast.ERROR".equals(action)) {
               // TRACK_CHANGED needs no action here; ERROR puts its message in the title line.
               String errorMessage = intent.getStringExtra("com.veltedor.ringtonayam.extra.ERROR_MESSAGE");
               if(errorMessage != null) {
                  Audio245011.this.setTrackTitle(errorMessage);
               }
            }
         }

      }
   }

   /**
    * Background pass that brings cache entries in line with the playlist and the service's
    * playback, then redraws the list if anything changed.
    */
   final class CacheStatusTask extends AsyncTask {
      Audio245011 activity;

      /**
       * Runs off the main thread, reading activity fields directly. With the service bound, each
       * item has its downloaded flag checked, QUEUED items auto-downloaded when that preference is
       * on, and stale PLAYING or STREAMING marks reset to STOPPED. Without the service only the
       * downloaded check runs. The loop stops once the task is cancelled.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
         boolean changed;
         if(this.activity.playlist != null && this.activity.cacheService != null) {
            boolean keepDownloaded = CachePreferences.isKeepFilesEnabled();
            boolean autoDownload = CachePreferences.isAutoQueueEnabled();
            if(this.activity.playbackService != null) {
               boolean matchingPlaylist = this.activity.playlist.matches(this.activity.playbackService.getPlaylist());
               AudioItem currentItem = matchingPlaylist ? this.activity.playbackService.getCurrentItem() : AudioItem.empty();
               int count = this.activity.playlist.size();
               changed = false;

               for(int i = 0; i < count && !this.isCancelled(); ++i) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if(item != null) {
                     String uri = item.uri;
                     boolean current = item.isSameAs(currentItem);
                     if(this.activity.cacheService.contains(uri)) {
                        CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                        // A downloaded entry stays marked only when keep-files is on and its file
                        // exists; with keep-files off, every downloaded entry is marked not
                        // downloaded.
                        if(cacheItem.downloaded && !(keepDownloaded && this.activity.isCachedFileAvailable(uri))) {
                           this.activity.cacheService.setDownloaded(uri, false);
                           changed = true;
                        }

                        CacheItem.CacheStatus status = cacheItem.status;
                        if(autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                           if(item.isCacheable() && !item.source.isLive()) {
                              this.activity.cacheService.download(item.uri, false, false);
                           }
                        } else if((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!matchingPlaylist || !current)) {
                           this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                           changed = true;
                        }
                     }

                     // The current item of the service's playlist is marked STREAMING, PLAYING or
                     // PAUSED; because this sets changed on every pass while it plays or pauses,
                     // the list is redrawn each time.
                     if(matchingPlaylist && current) {
                        if(this.activity.playbackService.isPlaying()) {
                           if(this.activity.playbackService.isStreaming()) {
                              this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                              changed = true;
                           } else {
                              this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                              changed = true;
                           }
                        } else if(this.activity.playbackService.isPaused()) {
                           this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               int count = this.activity.playlist.size();
               changed = false;

               for(int i = 0; i < count && !this.isCancelled(); ++i) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if(item != null) {
                     String uri = item.uri;
                     if(this.activity.cacheService.contains(uri) && this.activity.cacheService.getItem(uri).downloaded && !(keepDownloaded && this.activity.isCachedFileAvailable(uri))) {
                        this.activity.cacheService.setDownloaded(uri, false);
                        changed = true;
                     }
                  }
               }
            }
         } else {
            changed = false;
         }

         // The boolean tells onPostExecute whether the list needs a redraw.
         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean refresh = (Boolean)result;
         // Skips the redraw when cancelled or when the list is gone.
         if(!this.isCancelled() && refresh && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }

   /**
    * Carries the item through the metadata fetch and hands the result to showTrackInfo.
    */
   final class TrackListener implements MetadataFetchTask.Listener {
      final Audio245011 activity;
      final AudioItem item;

      TrackListener(Audio245011 activity, AudioItem item) {
         this.activity = activity;
         this.item = item;
      }

      @Override
      public final void onResult(DownloadResult result) {
         this.activity.showTrackInfo(this.item, result);
      }

      @Override
      public final void onError(String url, int code) {
         // Only codes -1 and -3 keep the URL in lastBadHtml. Every other error code is
         // dropped.
         switch (code) {
         default:
            return;
         case -1:
         case -3:
            this.activity.lastBadHtml = url;
         }
      }
   }

   final class InfoListener implements InfoCallback {
      final Audio245011 activity;
      final AudioItem item;

      InfoListener(Audio245011 activity, AudioItem item) {
         this.activity = activity;
         this.item = item;
      }

      /**
       * Removes the progress dialog and clears the lookup state first, then fills the dialog
       * fields from the file's tags; a null TrackInfo blanks artist, album and year.
       */
      @Override
      public final void onInfo(TrackInfo info) {
         this.activity.removeDialog(3);
         this.activity.resetTrackInfo();
         this.activity.trackInfoTitle = this.item.title;
         if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
         } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
         }
         this.activity.trackInfoShoutcast = "";
         this.activity.trackInfoDescription = this.item.description;
         this.activity.updateTrackInfoViews();
         this.activity.showingTrackInfo = true;
         this.activity.stopRefreshAnimation();
         this.activity.showDialog(2);
      }
   }

   final class ShowInfoRunnable implements Runnable {
      final Audio245011 activity;
      final AudioItem item;

      ShowInfoRunnable(Audio245011 activity, AudioItem item) {
         this.activity = activity;
         this.item = item;
      }

      /**
       * Fallback used when the asset cannot be opened: shows the title and description only.
       */
      @Override
      public final void run() {
         this.activity.removeDialog(3);
         this.activity.resetTrackInfo();
         this.activity.stopRefreshAnimation();
         this.activity.trackInfoTitle = this.item.title;
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
         this.activity.trackInfoShoutcast = "";
         this.activity.trackInfoDescription = this.item.description;
         this.activity.updateTrackInfoViews();
         this.activity.showingTrackInfo = true;
         this.activity.showDialog(2);
      }
   }

   final class InfoFailedRunnable implements Runnable {
      final Audio245011 activity;

      InfoFailedRunnable(Audio245011 activity) {
         this.activity = activity;
      }

      /**
       * Removes the progress dialog and reports with a toast that no info could be fetched.
       */
      @Override
      public final void run() {
         this.activity.removeDialog(3);
         Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
   }
}
