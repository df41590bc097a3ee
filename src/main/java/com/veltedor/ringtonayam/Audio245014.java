/*
 * Shows an audio playlist, drives playback through a bound AudioService, and sends chosen tracks
 * to SetRingtoneService as ringtone, notification or alarm sound. The playlist is built straight
 * from resource arrays, or through Audio245014_PlaylistManager, whose LOAD, EXPAND and SAVE
 * intents answer with broadcasts that replace the playlist field. Services are bound and three
 * receivers registered in onStart, and all of them are released in onStop. Shuffle and repeat
 * modes are stored in one preferences file and applied to both this playlist and the service's.
 * Track info runs in a fixed order: a context entry sets pendingItem and shows the progress
 * dialog, onPrepareDialog starts a fetch task, and showTrackInfo fills the trackInfo fields and
 * opens the info dialog.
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
 * The activity is its own listener for button clicks, row taps and row context menus; bindAdapter
 * passes this three times to AudioListAdapter, and onCreate registers it on every transport button
 * it finds.
 */
public class Audio245014 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener
{
	private static boolean ready = true;

	/**
	 * Shared by all instances; isParentReachable asks it about this activity with the "material"
	 * argument.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Background colour from onToolbarSwatchReady, painted onto the music_controls bar.
	 */
	private int swatchColor;

	/**
	 * Last text given to setTitleText, kept even when the title view is missing. It is saved as
	 * "StatusText" and reapplied in onCreate, and the receivers compare it with the no_track
	 * string to decide whether to blank the title.
	 */
	private String	statusText;
	/**
	 * The three receivers are non-null only between onStart and onStop; onStart registers a
	 * receiver only while its field is null, so a second onStart without onStop does not register
	 * it twice.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Started when the cache service connects and cancelled in onStop, which stops its row loop at
	 * the next isCancelled check.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. Nearly every playback
	 * path checks it for null, so taps before the first connection only change local state.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioCacheStore cacheStore;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private View trackInfoView;
	/**
	 * True between the cache connection's onServiceConnected and the unbind in onStop or a
	 * disconnect.
	 */
	private boolean cacheBound;
	/**
	 * Whether the track arrays need the playlist manager. When true, onStop saves the playlist
	 * file and onRestart reloads or re-expands it; when false, onCreate builds the playlist
	 * directly.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, whichever of bindAdapter or onServiceConnected first finds both a playlist and a
	 * service starts track 0 and clears the flag; onCreate resets it to false on every creation.
	 */
	private boolean autoPlayPending;
	/**
	 * Vertical scroll of the track info description. It is captured from the live dialog in
	 * onSaveInstanceState, restored in onCreate, reset to 0 for each new lookup, and applied by
	 * updateTrackInfoViews through a posted scrollTo.
	 */
	int scrollY;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Remembers that the refresh spinner should run when no menu item exists yet to show it;
	 * onCreateOptionsMenu replays showRefreshItem when this is set. It survives rotation under
	 * "StartProgressWhenActionReady".
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the refresh entry stays in the options menu; onCreateOptionsMenu removes it when
	 * false.
	 */
	private boolean needRefresh;
	/**
	 * True while the info dialog is meant to be open. The dialog's OK and cancel handlers clear
	 * it, and onPrepareDialog refreshes the dialog's views only while it is set.
	 */
	boolean showingTrackInfo;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Cached title view. playTrack and onStop set it to null, which makes the next bindSeekBar
	 * pull the now-playing text from the service again.
	 */
	private TextView titleView;

	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	/**
	 * Only one of the play and pause buttons is visible at a time; updatePlayButtons switches
	 * them.
	 */
	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * The refresh menu entry, or null when the menu is not built or needRefresh removed it.
	 */
	private MenuItem refreshItem;

	/**
	 * First of the six trackInfo strings that updateTrackInfoViews copies into the info dialog. A
	 * null or empty one hides its heading, divider and text. All six survive recreation through
	 * the saved-instance bundle.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	/**
	 * Built by showTrackInfo as lines of server status, listener counts and bitrate from a
	 * DownloadResult, or set to "" when there is no result.
	 */
	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Track whose info is being fetched. The context menu sets it, onPrepareDialog reads it, and
	 * lookups and cancels clear it. It is saved as "GettingTrackInfo" so a recreated activity
	 * knows a lookup was running.
	 */
	AudioItem pendingItem;

	/**
	 * Local playlist. onServiceConnected may replace it with the service's own instance, and the
	 * manager broadcasts replace it with the loaded or expanded one.
	 */
	private Playlist playlist;

	/**
	 * Running metadata, asset or file lookup. It is cancelled by cancelling the progress dialog
	 * and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * -1 means not yet computed; onCreate fills it with the theme accent colour the first time.
	 */
	int appColor = -1;

	/**
	 * Together with pendingTrackIndex, holds a set-as request across the permission dialogs and
	 * the system settings screen. -1 in either means no request is pending.
	 */
	private int pendingRequestCode = -1;

	private int pendingTrackIndex = -1;

	/**
	 * The four flags below gate the context menu entries and their handlers. Ringtone also needs
	 * hasPhoneService before its entry is added.
	 */
	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;

	/**
	 * When true the share entry is forced into the action bar with a share icon; when false
	 * onCreateOptionsMenu removes it.
	 */
	private boolean shareIsAction = true;

//----------------------------------------------------------- METODO onCreate -----------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base class builds the window first; every findViewById below depends on the layout
		// it installs.
		super .onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio245014_activity_title);

		{
			// With NO_ID the inflated root keeps the id from its own layout instead of taking the
			// stub's id, which is how onToolbarSwatchReady can later find it as music_controls.
			// After inflation the stub leaves the hierarchy.
			ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
			if (stub != null)
			{
				stub.setLayoutResource(R.layout.music_controls);
				stub.setInflatedId(View.NO_ID);
				View music_controls = stub.inflate();
				if (music_controls == null)
				{
					stub.setVisibility(View.GONE);
				}
			}
		}

		// The lazy lookup pattern repeats in updatePlayButtons, so the buttons are found whether
		// or not onCreate ran first.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		// The layout must provide R.id.recycler; it is dereferenced here and in many later methods
		// without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appColor == -1)	appColor = AppHelper.getAccentColor(this);

		// Becomes true when the previous instance had a lookup running or the info dialog open;
		// the playlist load below then asks for a maximum age of 0.
		boolean trackInfoPending = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pendingItem counts as pending on its own; otherwise the restored
			// showingTrackInfo decides.
			trackInfoPending = pendingItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTitleText(statusText);
			}
			// Restores the spinner request and menu state so the refresh entry reappears and keeps
			// spinning after rotation.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		autoPlayPending = false;
		// If the manager is already loading, this instance waits for its broadcasts; otherwise it
		// chooses now between the manager and direct construction.
		if (!Audio245014_PlaylistManager.isBusyLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio245014_track_types, R.array.Audio245014_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// The MAX_AGE extra is 0 when track info was showing or pending, and otherwise
				// 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
				loadPlaylist((showingTrackInfo || trackInfoPending) ? 0 : 1000L * 60 * 60 * 24);
			}
			else
			{
				// Non-expandable lists are built on the spot from the four parallel resource
				// arrays, using the stored shuffle and repeat modes. The playlist id matches the
				// one expandPlaylist uses, so both paths describe the same list.
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				playlistBuilder.playlistId = "Audio245014/playlist_723677_591227_245014";
				Playlist.PlaylistExpander resourceBuilder = playlistBuilder.withResources(
								this,
								R.array.Audio245014_track_files,
								R.array.Audio245014_track_titles,
								R.array.Audio245014_track_descriptions,
								R.array.Audio245014_track_types
						);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();

				bindAdapter();
			}
		}
		else
		{
			// On a fresh start while the manager is busy, expandability is recomputed; after
			// recreation the restored values stand. needRefresh then mirrors it so the refresh
			// entry appears only for manager-backed lists.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio245014_track_types, R.array.Audio245014_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio245014_PlaylistManager.isExpanding(this))
			{
				showRefreshItem();
			}
		}

		// troca o stream volume default para sincronizar com os controles de vol.

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// exibe banners

		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// obtém rotação inicial

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		if (wm != null)
		{
			Display display = wm.getDefaultDisplay();
			if (display != null)
			{
				rotation = display.getRotation();
			}
		}

		// -1 means no swatch foreground colour yet, so applyColors takes the icon colour from the
		// toolbar theme.
		applyColors(-1);
	}

//----------------------------------------------------------- METODO describeTrack -----------------------------------------------------------

	private String describeTrack(AudioItem item)
	{
		// Builds "title (artist, album, year)" from the non-empty parts, then appends the URI for
		// items whose showsUri is true. For example, title "Song", artist "A", no album, year
		// "1999" gives "Song (A, 1999)". The result always goes through the listening_to format,
		// even for a null item, where the argument is "".
		String text = "";

		if (item != null)
		{
			text = item.title;
			if (text != null && text.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// Parentheses are added only if at least one of artist, album or year is
				// non-empty; with none the title stands alone.
				if (haveArtist || haveAlbum || haveYear)
				{
					text += " (";
					if (haveArtist)
					{
						text += artist;
						if (haveAlbum)
						{
							text += ", " + album;
						}
						if (haveYear)
						{
							text += ", " + year;
						}
					}
					else if (haveAlbum)
					{
						text += album;
						if (haveYear)
						{
							text += ", " + year;
						}
					}
					else if (haveYear)
					{
						text += year;
					}
					text += ")";
				}
				// The URI follows the title text after a single space.
				if (item.showsUri())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += item.uri;
				}
			}
			else
			{
				// With no title the URI alone is used and showsUri is not consulted; with neither
				// title nor URI the argument is "".
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					text = item.uri;
				}
				else
				{
					text = "";
				}
			}
		}
		text = getString(R.string.listening_to, text);
		return text;
	}

//----------------------------------------------------------- METODO requestSetAs -----------------------------------------------------------

	private void requestSetAs(final int requestCode, final int index)
	{
		// The request is stored first because both outcomes that need the user, the rationale
		// dialog and the system permission prompt, finish in callbacks that read
		// pendingRequestCode and pendingTrackIndex. When permission is already granted, setAs runs
		// at once and the pending values are cleared.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale
			(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
						getString
						(
								R.string.file_save_permission_request
						),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
												int which)
							{
								// Negative, cancel and any other button clear the pending request.
								// Only the positive button keeps it, so onRequestPermissionsResult
								// can finish the job.
								switch (which)
								{
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										String[] permissions =
												{
														Manifest.permission
																.WRITE_EXTERNAL_STORAGE
												};
										// The pending request code doubles as the permission
										// request code, so the answer comes back in
										// onRequestPermissionsResult under the same
										// REQUEST_CODE_SET_* value.
										ActivityCompat.requestPermissions(
												Audio245014.this,
												permissions,
												pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
				ActivityCompat.requestPermissions(this, permissions, requestCode);
			}
		}
		else
		{
			// Maps each request code to its RingtoneManager type; any other code falls through and
			// only clears the pending state.
			switch (requestCode)
			{
				case REQUEST_CODE_SET_RINGTONE:
					setAs(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_CODE_SET_NOTIFICATIONSOUND:
					setAs(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_CODE_SET_ALARMSOUND:
					setAs(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

//----------------------------------------------------------- METODO loadPlaylist -----------------------------------------------------------

	private void loadPlaylist(long maxAgeMilliseconds)
	{
		// Asks the manager service to read Audio245014_playlist.json; the result arrives as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the latter starts
		// expandPlaylist.
		Intent intent = new Intent
		("com.veltedor.ringtonayam.Audio245014.PlaylistManager.action.LOAD", null,
				this, Audio245014_PlaylistManager.class);
		intent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME",
				"Audio245014_playlist.json");
		intent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(intent);
	}

//----------------------------------------------------------- METODO showTrackInfo -----------------------------------------------------------

	void showTrackInfo
	(
			final AudioItem item,
			final DownloadResult info
	)
	{
		// Lookup state is cleared at once. The dialog work is posted to the handler, so it runs
		// after the current callback returns.
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// remove o diálogo 'getting info'
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Without a usable result only the title is shown, and an empty
					// trackInfoShoutcast hides that section of the dialog.
					if (info == null || info == DownloadResult.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// mostra informações obtidas via metadados
					else
					{
						String lineBreak =
								System.getProperty("line.separator");

						// A non-empty description goes under the title after a blank line, made
						// from two platform line separators.
						if (info.getDescription().length() > 0)
						{
							trackInfoTitle = item.title + lineBreak + lineBreak + info.getDescription();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// A non-zero serverStatus selects the online string. Current and unique
						// listeners, peak, maximum and bitrate each follow on their own line.
						trackInfoShoutcast =
								(info.serverStatus != 0
										? getString(R.string.metadata_status_online)
										: getString(R.string.metadata_status_offline))
										+ lineBreak +
										getString(
												R.string.
														metadata_current_listeners,
												info.currentListeners, info.uniqueListeners)
										+ lineBreak
										+ getString(
										R.string.
												metadata_peak_listeners,
										info.peakListeners)
										+ lineBreak
										+ getString(
										R.string.
												metadata_max_listeners,
										info.maxListeners)
										+ lineBreak
										+ getString(
										R.string.
												metadata_bitrate, info.bitrate);
					}

					// Artist, album and year are always blanked here, so updateTrackInfoViews
					// hides those three sections for every lookup shown this way.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					// A new lookup starts the description at the top instead of at the last
					// restored offset.
					scrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

//----------------------------------------------------------- METODO updateShuffleIndicator -----------------------------------------------------------

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		// Update shuffle indicator
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			// SHUFFLE keeps the current drawable and uses the full iconColor. SEQUENTIAL and any
			// other mode reset the shuffle drawable and use tintColor, so only the active state
			// stands out.
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(
							tintColor,
							PorterDuff.Mode.SRC_IN);

					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(
							iconColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(
							tintColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

//----------------------------------------------------------- METODO setShuffleMode -----------------------------------------------------------

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		// The mode goes to the local playlist, then to the service's playlist, then to the
		// indicator, adapter and preferences. Shuffling happens only when switching to SHUFFLE;
		// SEQUENTIAL just records the mode.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist streamingPlaylist = null;
		if (audioService != null)
		{
			streamingPlaylist = audioService.getPlaylist();
		}

		if (streamingPlaylist != null)
		{
			streamingPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean needShuffle = true;
				if (playlist != null)
				{
					// After onServiceConnected adopts the service's instance, both references may
					// share one order. sharesOrderWith then makes the second shuffle be skipped,
					// so the same order is not shuffled twice.
					needShuffle = !streamingPlaylist.sharesOrderWith(playlist);
				}
				if (needShuffle)
				{
					streamingPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);
		// Rows are redrawn because the shuffle changes their order.
		if (recyclerView.getAdapter() != null)
		{
			recyclerView.getAdapter().notifyDataSetChanged();
		}

		// Written to the PREFS_NAME file that getShuffleMode reads, so the choice outlives this
		// activity. commit writes synchronously before returning.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null)
			{
				prefsEdit.putString(PREFS_CFG_PLAYLIST_MODE, shuffleMode.name());
				prefsEdit.commit();
			}
		}

		// The toolbar buttons pass a toast text; the options menu passes null, so no toast appears
		// there.
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

//----------------------------------------------------------- METODO updateRepeatIndicator -----------------------------------------------------------

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		// Update repeat indicator
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			// OFF and unknown modes show the plain repeat icon in tintColor. ONE_TRACK switches to
			// the repeat-one icon and ALL_TRACKS back to the plain icon, both in iconColor, so the
			// active states stand out.
			switch (repeatMode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
							tintColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(
							iconColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
							ThemeUtils.resolveColor
									(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(
							iconColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
							tintColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

//----------------------------------------------------------- METODO setRepeatMode -----------------------------------------------------------

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		// The service gets the mode first so playback follows it at once; the local playlist, the
		// indicator and the stored preference follow. getRepeatMode later reads the preference,
		// not the playlist.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null)
		{
			this.playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		// salva preferência
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null)
			{
				prefsEdit.putString(PREFS_CFG_REPEAT_MODE, repeatMode.name());
				prefsEdit.commit();
			}
		}
		// exibe toast informativo
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

//----------------------------------------------------------- METODO showConfirmDialog -----------------------------------------------------------

	private void showConfirmDialog
	(
			String questionString,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener
	)
	{
		// Both buttons share one click listener, so callers switch on the button code; back or an
		// outside touch reaches only the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(questionString)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

//----------------------------------------------------------- METODO updatePlayButtons -----------------------------------------------------------

	private void updatePlayButtons(boolean showPauseButton)
	{
		// The pause button shows only while asked for and while this activity's playlist is the
		// one the service holds. A different list playing in the service therefore leaves the play
		// button visible here.
		boolean showPause
		=
				showPauseButton && isActivePlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml; a null URI gives false.
	 * onPrepareDialog uses it to choose between a metadata fetch and an empty result.
	 */
	private boolean isNewHtml(String html)
	{
		return 
		(html != null && !html.equals
			(lastBadHtml));
	}

	private void requestWriteSettings
	(
			final int requestCode,
			final int trackIndex
	)
	{
		// Unlike requestSetAs, this always asks through the confirm dialog. Positive opens the
		// system write-settings screen for this package, and its result reaches onActivityResult
		// under REQUEST_CODE_WRITE_SETTINGS with the pending values intact.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog
		(
			getString
			(
				R.string.
					write_settings_permission_request
				),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(
					DialogInterface dialog, int which)
				{
					switch
					(which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent
								(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse
								("package:com.veltedor.ringtonayam"));
							startActivityForResult
							(intent, 
							REQUEST_CODE_WRITE_SETTINGS);
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});

	}

	private Toast toast = null;

	/**
	 * One Toast object is reused, so rapid presses replace its text instead of queuing several
	 * toasts.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast =
					Toast.makeText(this, "",
					Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Both colours keep this initial value until applyColors replaces them. iconColor paints the
	 * main controls and texts; tintColor paints the shuffle and repeat indicators in their
	 * inactive state.
	 */
	private int iconColor = 0xDFFFFFFF;

	private int tintColor = 0xDFFFFFFF;

	private void applyColors(int foregroundColor)
	{
		// With -1 the icon colour comes from the toolbar theme's control colour, and if that theme
		// attribute resolves to 0 the previous iconColor stays. Any other value is taken as the
		// foreground colour directly.
		if (foregroundColor == -1)
		{
			int toolbar_theme
			=
				ThemeUtils.resolveThemeAttr(this,
					R.attr.toolbar_theme);
			if (toolbar_theme != 0)
			{
				Context toolbarContext
				=
					ThemeUtils.themeFor(this,
						toolbar_theme);
				iconColor = ThemeUtils.readControlColor(toolbarContext);
			}
		}
		else
		{
			iconColor = foregroundColor;
		}
		// tintColor starts as iconColor and is then blended against the toolbar theme context when
		// that theme exists, so the inactive indicators differ from the main icons.
		tintColor = iconColor;
		int toolbar_theme
		=
			ThemeUtils.resolveThemeAttr
			(this,
			 R.attr.toolbar_theme);
		if (toolbar_theme != 0)
		{
			Context toolbarContext
			=
				ThemeUtils.themeFor
				(this,
					toolbar_theme);
			tintColor = ThemeUtils.blendColor(toolbarContext, iconColor);
		}
		
		ImageView playIcon =
			(ImageView) findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter
				(iconColor, PorterDuff.Mode.SRC_IN);

		playIcon =
			(ImageView) findViewById(R.id.pause);
		if (playIcon != null)
			playIcon.setColorFilter
				(iconColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(iconColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(iconColor);
		}

		ImageView playIcons =
				(ImageView) findViewById(R.id.prev);
		if (playIcons != null)
			playIcons.setColorFilter
				(iconColor, PorterDuff.Mode.SRC_IN);
		playIcons =
				(ImageView) findViewById(R.id.next);
		if (playIcons != null)
			playIcons.setColorFilter
				(iconColor, PorterDuff.Mode.SRC_IN);
		// The indicators get tintColor here. updateShuffleIndicator and updateRepeatIndicator
		// recolour them per mode afterwards.
		playIcons =
			(ImageView) findViewById(R.id.indicator_shuffle);
		if (playIcons != null)
			playIcons.setColorFilter
				(tintColor, PorterDuff.Mode.SRC_IN);
		playIcons =
			(ImageView) findViewById(R.id.indicator_repeat);
		if (playIcons != null)
			playIcons.setColorFilter
				(tintColor, PorterDuff.Mode.SRC_IN);

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(iconColor);
		}
	}

//----------------------------------------------------------- METODO setAs -----------------------------------------------------------

	private void setAs(int position, int ringtoneType)
	{
		// Checks run in order: external storage mounted, a playlist, a valid index, not a live
		// stream, and for ringtones a phone radio. Only a track that passes all of them reaches
		// SetRingtoneService. Each failure shows its own long toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem selectedItem = null;
				if (playlist != null)
				{
					if (playlist.isValidIndex(position))
					{
						selectedItem = playlist.getItem(position);
					}
				}
				if (selectedItem != null)
				{
					// Live streams have no file to copy, so they are refused for every sound type.
					if (selectedItem.source.isLive())
					{
						Toast
						.
						makeText
						(this, getString(R.string.unable_to_set_live_stream, typeName(ringtoneType)), Toast.LENGTH_LONG)
						.
						show()
						;
					}
					else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						// Devices without telephony refuse only the ringtone type; notification
						// and alarm sounds still go through.
						Toast
						.
						makeText
						(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
						.
						show()
						;
					}
					else
					{
						// The item, the playlist folder and the RingtoneManager type travel as
						// extras. The service reports back with RINGTONE_SET or ERROR broadcasts,
						// which SetRingtoneReceiver is registered for.
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.veltedor.ringtonayam.SetRingtoneService.AUDIO_ITEM", selectedItem);
						setRingtoneIntent.putExtra("com.veltedor.ringtonayam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.veltedor.ringtonayam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast
			.
			makeText
			(this, getString(R.string.unable_to_set_no_external_storage, typeName(ringtoneType)), Toast.LENGTH_LONG)
			.
			show()
			;
		}
	}

//----------------------------------------------------------- METODO setTotalTime -----------------------------------------------------------

	private void setTotalTime(String timeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}

//----------------------------------------------------------- METODO playTrack -----------------------------------------------------------

	private void playTrack(int trackIndex)
	{
		// The index is set on the local playlist even when the service is not yet connected; the
		// start intent is sent only when the adapter resolves the index and a service exists.
		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(trackIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = (AudioItem) adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			// The play action and class come from the service itself, and TRACK_INDEX names the
			// row tapped.
			Intent startIntent =
				new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra
			(
					"com.veltedor.ringtonayam.extra.TRACK_INDEX",
					trackIndex
			);
			startService(startIntent);
			// Clearing the cached title makes bindSeekBar pull the new now-playing text from the
			// service.
			titleView = null;
			// If the service is not bound, bind now and let onServiceConnected call bindSeekBar;
			// otherwise rebind the seek bar at once.
			if (!bound)
			{
				bindRequested = true;
				bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				bindSeekBar();
			}
		}
	}

//----------------------------------------------------------- METODO setCurrentTime -----------------------------------------------------------

	private void setCurrentTime(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	private static String trackEvent()
	{
		// Always returns the fixed text "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

//----------------------------------------------------------- METODO typeName -----------------------------------------------------------

	private String typeName(int ringtoneType)
	{
		// Maps the three RingtoneManager types to display names for the error toasts. Any other
		// value throws IllegalArgumentException.
		String name = null;
		switch (ringtoneType)
		{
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

//----------------------------------------------------------- METODO setTitleText -----------------------------------------------------------

	private void setTitleText(String titleText)
	{
		// statusText is recorded even when the title view is missing, so the text is still saved
		// and restored across recreation.
		statusText = titleText;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(titleText);
		}
	}

	private void expandPlaylist()
	{
		// Hands the manager an empty shell playlist with this list's id, modes and class through
		// the static setCurrentPlaylist, then sends the resource array ids as extras. The manager
		// fills the shell, saves it because of SAVE_AFTER_EXPANDING, and answers with
		// PLAYLIST_EXPANDED or an ERROR carrying ERROR_EXPANDING.
		Intent intent = new Intent
		(
				"com.veltedor.ringtonayam.Audio245014.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio245014_PlaylistManager.class
		);
		Playlist.PlaylistExpander playlistBuilder
		=
				new Playlist.PlaylistExpander(this);
		playlistBuilder.playlistId = "Audio245014/playlist_723677_591227_245014";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.className = getClass().getName();
		Audio245014_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra
			(
					"com.veltedor.ringtonayam.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio245014_track_files
			);
		intent.putExtra
		(
			"com.veltedor.ringtonayam.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio245014_track_titles
		);
		intent.putExtra
		(
			"com.veltedor.ringtonayam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio245014_track_descriptions
		);
		intent.putExtra
		(
			"com.veltedor.ringtonayam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio245014_track_types
		);
		intent.putExtra
		(
			"com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME",
			"Audio245014_playlist.json"
		);
		intent.putExtra
			(
					"com.veltedor.ringtonayam.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true
			);
		startService(intent);
		// The spinner runs until hideRefreshItem, which PLAYLIST_EXPANDED, ERROR_EXPANDING and
		// onStop call.
		showRefreshItem();
	}

//----------------------------------------------------------- METODO bindAdapter -----------------------------------------------------------

	private void bindAdapter()
	{
		// The first call creates the adapter with this activity as its three listeners; later
		// calls only swap its playlist, so the list view keeps its adapter.
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new AudioListAdapter
					(this, this, this, playlist, R.layout.audio_list_row_audio245014));
			}
			else
			{
				AudioListAdapter adapter
				=
						(AudioListAdapter)
								recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// restaura a posição da lista
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				int listIndex 
				=
						prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (autoPlayPending && playlist != null && audioService != null)
			{
				boolean samePlaylist
				=
						playlist.matches
						(
								audioService.getPlaylist()
						);
				// Track 0 starts if the service is stopped, or paused on a different playlist. A
				// pause on this same playlist is left for the user to resume.
				if (audioService.isStopped()
						||
						(audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// The stored preference always wins and defaults to OFF. valueOf throws on an unknown
		// stored name. The playlist and service fallbacks run only if no preferences object is
		// returned.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences
				(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			repeatMode =
				Playlist.RepeatMode.
					valueOf(
						prefs.getString
							(PREFS_CFG_REPEAT_MODE,
							Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same lookup as getRepeatMode, with SEQUENTIAL as the stored default; both menu
		// checkmarks and both indicators read the mode through these two methods.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs
		=
			getSharedPreferences
				(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			shuffleMode
			=
				Playlist.ShuffleMode.
					valueOf(
						prefs.getString
							(PREFS_CFG_PLAYLIST_MODE,
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode
				=
					Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Runs in onPause and before a refresh. Besides the top visible row it stores the playlist's
	 * player state name and current index in the activity's own preferences.
	 */
	private void saveListState()
	{
		// salva posição visível da lista (topo) 
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, as with an empty list
			// or a row taller than the screen. 0 is stored instead, so bindAdapter scrolls to the
			// top.
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEdit = prefs.edit();
				if (prefsEdit != null)
				{
					prefsEdit.putInt("listIndex", listIndex);
					if (this.playlist != null)
					{
						prefsEdit.putString("playerState", this.playlist.playerState.name());
						prefsEdit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					prefsEdit.commit();
				}
			}
		}
	}

	private boolean isActivePlaylist()
	{
		// True only when the bound service's playlist matches this activity's. Pause display,
		// seeking, prev and next routing, and every AudioServiceReceiver update depend on it.
		return
		audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Before Android M no special permission exists, so writing settings always counts as
		// allowed.
		boolean r = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			r = Settings.System.canWrite(this);
		}
		return r;
	}

	private boolean hasPhoneService()
	{
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on a
		// device without a cellular radio, returns false.
		boolean r = true;
		TelephonyManager phoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (phoneMgr != null)
		{
			r = (phoneMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return r;
	}

	private void showRefreshItem()
	{
		// Expanding the refresh item's action view shows the spinner. With no menu yet the request
		// is stored in refreshSpinning and replayed by onCreateOptionsMenu.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}
	}

	void hideRefreshItem()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	private void startBlinking()
	{
		// While paused the blinker runs the runnable in the blinker field, which flips the current
		// time view between visible and invisible.
		if (blinker != null)
		{
			blinker.start();
		}
	}

	private void stopBlinking()
	{
		// Forcing the view visible after stopping matters because the last flip may have left it
		// invisible. Nothing happens if the time view was never looked up.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			// garante que será mostrado
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar()
	{
		// Puts the bar and the current time back to zero, as the Stopped broadcast does.
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private boolean isCachedFileOnDisk(String uri)
	{
		// False without a cache service or a URI; otherwise it checks whether the service's file
		// path for that URI exists on disk.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	// constant flags; callers ignore their results
	private static boolean isSeekBarRefreshEnabled()
	{
		return true;
	}

	private static boolean isSeekBarTraceEnabled()
	{
		return false;
	}

	private static boolean isNowPlayingTextEnabled()
	{
		return true;
	}

	private static boolean isCacheSyncEnabled()
	{
		return false;
	}

	private void bindSeekBar()
	{
		// The seek bar is looked up every time because onStop sets the field to null. It is
		// enabled only for the active playlist; otherwise it is disabled and the buttons are left
		// as they are.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isActivePlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					int duration = audioService.getDuration();
					// The maximum is the track duration, so progress values are the same units the
					// service's position and seekTo use.
					seekBar.setMax(duration);
					if (titleView == null)
					{
						setTitleText(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					// -1 from getPosition means no position yet; the bar and label then show zero.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}
					if (audioService.isPlaying())
					{
						// The first progress tick is scheduled one second ahead only while
						// playing; progressUpdater reschedules itself from then on.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only on the active playlist; programmatic
						// setProgress calls from broadcasts and the updater do not loop back into
						// seekTo.
						if (fromUser && audioService != null)
						{
							if (isActivePlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
				if (audioService.isPlaying())
				{
					updatePlayButtons(true);
				}
				else
				{
					updatePlayButtons(false);
				}
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

//----------------------------------------------------------- METODO onPause -----------------------------------------------------------

	@Override
	protected void onPause()
	{
		// The list position is saved whenever the activity leaves the foreground, so bindAdapter
		// can scroll back to it.
		super .onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * bindRequested is set when bindService is called and bound when the connection arrives.
	 * onStop unbinds if either is set, so a binding still in progress is released too.
	 */
	private boolean bound = false;
	private boolean bindRequested = false;

//----------------------------------------------------------- METODO onClick -----------------------------------------------------------

	@Override
	public void onClick(View v)
	{
		// Play hands this playlist to the service and starts at its current index, or 0 with no
		// playlist. Prev and next go to the service only when this list is the one playing;
		// otherwise they just move the local index and redraw the rows.
		if (v != null)
		{
			switch (v.getId())
			{
				case R.id.play:
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent playIntent =
							new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						playIntent.putExtra("com.veltedor.ringtonayam.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
						playIntent.putExtra("com.veltedor.ringtonayam.extra.PLAYER_TYPE", 0);
						startService(playIntent);
						trackEvent();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null)
					{
						Intent pauseIntent =
							new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case R.id.stop:
					if (audioService != null)
					{
						Intent stopIntent =
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				case R.id.prev:
				{
					if (isActivePlaylist())
					{
						Intent prevIntent =
							new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
						startService(prevIntent);
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
				case R.id.next:
				{
					if (isActivePlaylist())
					{
						Intent nextIntent =
							new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
						startService(nextIntent);
					}
					else if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
				case R.id.indicator_shuffle:
					// Shuffle toggles between two states; anything other than SEQUENTIAL turns
					// shuffle off.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					Playlist.RepeatMode repeatMode = getRepeatMode();
					// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own
					// toast.
					switch (repeatMode)
					{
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
					break;
			}
		}
	}

	/**
	 * On connection the service reference is taken from the binder, the seek bar is bound, and a
	 * paused service starts the blink. Then the service's non-empty playlist is adopted if it
	 * matches, or this playlist is given to a service holding none.
	 */
	private ServiceConnection audioConnection
	=
		new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder)
			{
				ServiceBinder playerBinder = (ServiceBinder) binder;
				audioService = (AudioService)playerBinder.serviceReference.get();
				bound = true;
				bindSeekBar();
				isSeekBarTraceEnabled();
				if (audioService
					.getPlayerState()
					==
					AudioService
						.PlayerState
							.Paused)
				{
					startBlinking();
				}

				if (playlist != null && audioService != null)
				{
					Playlist streamingPlaylist
					=
						audioService.getPlaylist();
					// A non-empty service playlist that does not match is left alone, because
					// another list is playing. Only a null or empty one is replaced by this
					// activity's playlist.
					if (streamingPlaylist != null
						&&
						streamingPlaylist.size() != 0)
					{
						if (playlist.matches(streamingPlaylist))
						{
							// Taking over the service's instance means later changes to playlist,
							// such as the current index and shuffle order, apply to what the
							// service plays. setShuffleMode relies on this when it checks
							// sharesOrderWith.
							playlist = streamingPlaylist;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							isCacheSyncEnabled();
							AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(streamingPlaylist);
							}
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					isCacheSyncEnabled();
					if (autoPlayPending)
					{
						playTrack(0);
						autoPlayPending = false;
					}
				}

				// Indicators are refreshed from the stored modes once the service is known.
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());

			}
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				bound = false;
			}
		};

	private ServiceConnection cacheConnection
	=
		new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder)
			{
				// The bound cache service loads this activity's cache file, then a sync task
				// aligns the stored cache states with the list and the player.
				audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
				cacheBound = true;
				audioCacheService.queueLoad("Audio245014_cache.dat");
				isCacheSyncEnabled();
				// The sync task matches the cache states with the list and the player.
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.audio = Audio245014.this;
				cacheSyncTask.execute();
			}
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// On disconnect only the flag and cacheStore are cleared.
				cacheBound = false;
				cacheStore = null;
				isCacheSyncEnabled();
			}
		};

//----------------------------------------------------------- METODO onCreateOptionsMenu -----------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share entry becomes an always-visible action or is removed. The refresh entry is
		// kept only when needRefresh is set, and a spinner requested before the menu existed is
		// started now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// configura os ícones da action bar
		if (shareIsAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
			{
				showRefreshItem();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super .onCreateOptionsMenu(inflater, menu, false);
	}

//----------------------------------------------------------- METODO onPrepareOptionsMenu -----------------------------------------------------------

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs each time the menu opens, so the checked shuffle and repeat entries follow the
		// stored preferences even after changes from the toolbar buttons.
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null)
		{
			SubMenu shuffleSubMenu = shuffleMode.getSubMenu();
			if (shuffleSubMenu != null)
			{
				MenuItem selectedMode = shuffleSubMenu
						.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (selectedMode != null)
				{
					selectedMode.setChecked(true);
				}
			}
		}

		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null)
		{
			SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
			if(repeatModeSubMenu != null)
			{
				int selectedRepeatModeItem;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						selectedRepeatModeItem = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						selectedRepeatModeItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectedRepeatModeItem = R.id.repeat_mode_all;
						break;
					default:
						selectedRepeatModeItem = R.id.repeat_mode_off;
						break;
				} 
				MenuItem selectedRepeatModeMenuItem
				=
						repeatModeSubMenu
								.findItem(selectedRepeatModeItem);
				if (selectedRepeatModeMenuItem != null)
				{
					selectedRepeatModeMenuItem.setChecked(true);
				}
			}
		}

		return super .onPrepareOptionsMenu(menu);
	}

//----------------------------------------------------------- METODO onOptionsItemSelected -----------------------------------------------------------

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Share prefers the service's now-playing text unless it equals the no_track string, and
		// adds the URI when the item shows it. Without a track it describes the local current
		// item, and as a last resort it names the app.
		boolean consumed = false;
		switch (item.getItemId())
		{
			case R.id.share:
				String what = "";
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						what = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem nowPlayingItem
					=
						audioService.getCurrentItem();
					if (nowPlayingItem != null)
					{
						if (nowPlayingItem.showsUri())
						{
							if (what.length() > 0)
							{
								what += " ";
							}
							what += nowPlayingItem.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					what = describeTrack(playlist.getCurrentItem());
				}
				if (what.length() == 0)
				{
					what = getString(R.string.listening_to, AppHelper.getAppName(this, appColor));
				}
				// cria e envia intent
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, what);
				startActivity(intent);
				consumed = true;
				break;
			// The list position is saved before expanding, so bindAdapter can scroll back to it
			// once the expanded list arrives.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				trackEvent();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			// The shuffle entries leave consumed false, so the item is also passed to the
			// superclass.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.goto_current_track:
				// Scrolls only when this playlist is the one playing and the service has a track;
				// otherwise a toast explains that there is no current track.
				if (isActivePlaylist() && audioService.hasTrack())
				{
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				consumed = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent =
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				consumed = true;
				break;
		}
		if (!consumed)
		{
			consumed = super .onOptionsItemSelected(item);
		}
		return consumed;
	}

//----------------------------------------------------------- METODO onContextItemSelected -----------------------------------------------------------

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// Each action is chosen by the entry's group id, and its item id is the track position.
		boolean consumed = false;
		// onTrackContextMenu adds each entry with the track position as item id and the action as
		// group id, so the item id here is a track index.
		int trackIndex = menuItem.getItemId();
		if (trackIndex != -1)
		{
			int groupId = menuItem.getGroupId();
			switch (groupId)
			{
				case MENU_GROUP_RINGTONE:
					if (ringtoneEnabled)
					{
						// Set-as runs in two permission stages: system write-settings first, then
						// storage through requestSetAs. The pending values carry the request
						// across both.
						if (!canWriteSettings())
						{
							requestWriteSettings(REQUEST_CODE_SET_RINGTONE, trackIndex);
						}
						else
						{
							requestSetAs(REQUEST_CODE_SET_RINGTONE, trackIndex);
						}
					}
					consumed = true;
					break;
				case MENU_GROUP_NOTIFICATIONSOUND:
					if (notificationEnabled)
					{
						if (!canWriteSettings())
						{
							requestWriteSettings(REQUEST_CODE_SET_NOTIFICATIONSOUND, trackIndex);
						}
						else
						{
							requestSetAs(REQUEST_CODE_SET_NOTIFICATIONSOUND, trackIndex);
						}
					}
					consumed = true;
					break;
				case MENU_GROUP_ALARMSOUND:
					if (alarmEnabled)
					{
						if (!canWriteSettings())
						{
							requestWriteSettings(REQUEST_CODE_SET_ALARMSOUND, trackIndex);
						}
						else
						{
							requestSetAs(REQUEST_CODE_SET_ALARMSOUND, trackIndex);
						}
					}
					consumed = true;
					break;
				case MENU_GROUP_SHARE:
					if (shareEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null)
							{
								String what = describeTrack(item);
								// Falls back to naming the app when the description comes back
								// empty.
								if (what.length() == 0)
								{
									what = getString(R.string.listening_to, AppHelper.getAppName(this, appColor));
								}
								// cria e envia intent
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, what);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					consumed = true;
					break;
				case MENU_GROUP_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null)
						{
							item.source.isLive();
							// Storing the item before showDialog matters, because the progress
							// dialog's onPrepareDialog reads pendingItem to start the lookup.
							pendingItem = item;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					consumed = true;
					break;
				case MENU_GROUP_MARK_AS_CACHED:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null)
						{
							// Only cacheable, non-live items are downloaded. The bound service is
							// called directly, otherwise a DOWNLOAD intent with AUTOPLAY false
							// starts it.
							if (item.isCacheable())
							{
								boolean isInternet = item.source.isLive(); 
								if (!isInternet)
								{
									if (audioCacheService != null)
									{
										audioCacheService.download(item.uri, false, false);
									}
									else
									{
										Intent intent = new Intent
											("com.veltedor.ringtonayam.AudioCache.action.DOWNLOAD",
												null,
											 	getApplicationContext(),
												AudioCacheService.class
										);
										intent.putExtra
										(
											"com.veltedor.ringtonayam.extra.FROM_URI",
												item.uri
										);
										intent.putExtra
										(
											"com.veltedor.ringtonayam.extra.AUTOPLAY", false
										);
										startService(intent);
									}
								}
							}
						}
					}
					consumed = true;
					break;
				case MENU_GROUP_DOWNLOAD_AND_PLAY:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null)
						{
							if (item.isCacheable())
							{
								boolean isInternet = item.source.isLive(); 
								if (!isInternet)
								{
									// Same as marking as cached, except autoplay is true in both
									// the direct call and the intent.
									if (audioCacheService != null)
									{
										audioCacheService.download(item.uri, false, true);
									}
									else
									{
										Intent intent = new Intent
											("com.veltedor.ringtonayam.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class
										);
										intent.putExtra
										(
											"com.veltedor.ringtonayam.extra.FROM_URI",
												item.uri
										);
										intent.putExtra("com.veltedor.ringtonayam.extra.AUTOPLAY", true);
										startService(intent);
									}
									trackEvent();
									getActivityTitleForAnalytics();
								}
							}
						}
					}
					consumed = true;
					break;
				case MENU_GROUP_DOWNLOAD_CANCEL:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null)
						{
							audioCacheService.cancelDownload(item.uri);
						}
					}
					consumed = true;
					break;
				case MENU_GROUP_DELETE_FILE:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(item.uri);
							}
							else
							{
								Intent intent = new Intent
								(
									"com.veltedor.ringtonayam.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class
								);
								intent.putExtra
								(
									"com.veltedor.ringtonayam.extra.FROM_URI",
									item.uri
								);
								startService(intent);
							}
						}
					}
					consumed = true;
					break;
				case MENU_GROUP_RESUME_START_PAUSE:
					if (audioService != null && playlist != null)
					{
						// Acts only on the current track of the playlist the service is playing;
						// for any other row the entry does nothing.
						if
						(
								playlist.matches
								(
										audioService.getPlaylist()
								) && playlist.isCurrentIndex(trackIndex)
						)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent playIntent
									=
									new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(playIntent);
						}
					}
					consumed = true;
					break;
				case MENU_GROUP_PAUSE_AT_START:
					if (audioService != null && playlist != null)
					{
						if
						(
								playlist.matches
								(
										audioService.getPlaylist()
								) && playlist.isCurrentIndex(trackIndex)
						)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent stopIntent
									= new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					consumed = true;
					break;
				case MENU_GROUP_STOP:
					if (audioService != null && playlist != null)
					{
						boolean showToast = false;
						// For the playing track the service seeks to 0. In both branches the
						// cached progress for that URI is reset, and rows are redrawn only when
						// something changed.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							}
							showToast = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							showToast = true;
						}
						if (showToast)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					consumed = true;
					break;
				case MENU_GROUP_PLAY_TRACK:
				case MENU_GROUP_SHOW_TRACK:
					playTrack(trackIndex);
					trackEvent();
					getActivityTitleForAnalytics();
					consumed = true;
					break;
			}
		}
		if (!consumed)
		{
			consumed = super .onContextItemSelected(menuItem);
		}
		return consumed;
	}

//----------------------------------------------------------- METODO onTrackClick -----------------------------------------------------------

	@Override
	public void onTrackClick
	(
		int position
	)
	{
		// Negative positions, such as RecyclerView's NO_POSITION, are ignored.
		if (position >= 0)
		{
			// inicia a reprodução a partir do item clicado
			int trackIndex = position;
			if (trackIndex >= 0)
			{
				playTrack(trackIndex);
				trackEvent();
				getActivityTitleForAnalytics();
			}
		}
	}

//----------------------------------------------------------- METODO onTrackContextMenu -----------------------------------------------------------

	@Override
	public void onTrackContextMenu
	(
			ContextMenu menu,
			int position
	)
	{
		// Entries are added only for a valid index. The ringtone entry also needs a phone radio,
		// matching the check setAs makes later.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem selectedItem = playlist.getItem(position);
			if (selectedItem != null)
			{
				menu.setHeaderTitle(selectedItem.title);
				menu.add
				(MENU_GROUP_TRACK_INFO,
						position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService())
			{
				menu.add(MENU_GROUP_RINGTONE,
					position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(MENU_GROUP_NOTIFICATIONSOUND,
					position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(MENU_GROUP_ALARMSOUND,
					position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add
					(MENU_GROUP_SHARE, position,
					0, R.string.audio_context_menu_share);
			}
		}
	}
	
//----------------------------------------------------------- METODO onSaveInstanceState -----------------------------------------------------------

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// The keys must match those read in onCreate. GettingTrackInfo is written only when a
		// lookup is pending, so onCreate's getParcelable returns null otherwise.
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is absent and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollViewDesc =
				trackInfoView
				.findViewById(R.id.scrollview);
			if (scrollViewDesc != null)
			{
				scrollY =
					scrollViewDesc.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

//----------------------------------------------------------- METODO onRestoreInstanceState -----------------------------------------------------------

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

//----------------------------------------------------------- METODO onDestroy -----------------------------------------------------------

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cancelling the lookup and clearing the references keeps a late result from acting on
		// this destroyed instance.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	/**
	 * Holds the shuffle and repeat modes; the list position lives separately in getPreferences.
	 */
	private static final String PREFS_NAME = "com.veltedor.ringtonayam.AudioActivity";

	private static final String PREFS_CFG_PLAYLIST_MODE = "PLAYLIST_MODE";

	private static final String PREFS_CFG_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Each run shows or hides the current time view according to blinkOn, then flips it, so
	 * consecutive runs alternate.
	 */
	private BlinkTimer blinker = new BlinkTimer
	(
		new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					if (blinkOn)
					{
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else
					{
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkOn = !blinkOn;
				}
			}
		}
	);

	private boolean blinkOn = false;

	/**
	 * Created with the activity on the main thread; showTrackInfo and onPrepareDialog post dialog
	 * work to it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Codes 1 to 3 serve both as permission request codes and as pendingRequestCode values; 50
	 * marks the return from the write-settings screen.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 1;

	private static final int REQUEST_CODE_SET_NOTIFICATIONSOUND = 2;

	private static final int REQUEST_CODE_SET_ALARMSOUND = 3;

	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	private static final int DIALOG_TRACK_INFO = 2;

	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context entries use these as group ids and the track position as item id;
	 * onContextItemSelected switches on the group.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;

	private static final int MENU_GROUP_NOTIFICATIONSOUND = 2;

	private static final int MENU_GROUP_ALARMSOUND = 3;

	private static final int MENU_GROUP_SHARE = 4;

	private static final int MENU_GROUP_TRACK_INFO = 6;

	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;

	private static final int MENU_GROUP_MARK_AS_CACHED = 12;

	private static final int MENU_GROUP_DELETE_FILE = 19;

	private static final int MENU_GROUP_RESUME_START_PAUSE = 16;

	private static final int MENU_GROUP_PAUSE_AT_START = 17;

	private static final int MENU_GROUP_STOP = 18;

	private static final int MENU_GROUP_DOWNLOAD_CANCEL = 13;

	private static final int MENU_GROUP_PLAY_TRACK = 14;

	private static final int MENU_GROUP_SHOW_TRACK = 15;

	private int rotation = -1;

	/**
	 * URI that isNewHtml compares against; saved and restored under "LastBad7Html". volatile makes
	 * a write from another thread visible to the main thread.
	 */
	volatile String lastBadHtml;


	/**
	 * Every broadcast is ignored unless this activity's playlist is the one the service plays.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isActivePlaylist())
			{
				if ("com.veltedor.ringtonayam.broadcast.STATE_CHANGED".equals(action))
				{
					final String stateName
					=
							intent.getStringExtra
							(
									"com.veltedor.ringtonayam.extra.STATE"
							);
					intent.getIntExtra
					(
							"com.veltedor.ringtonayam.extra.PLAYER_TYPE", 0
					);
					// The STATE extra must hold a PlayerState name; valueOf throws for a null or
					// unknown one.
					AudioService.PlayerState
							state
							=
							AudioService.
									PlayerState.
									valueOf
									(
											stateName
									);
					switch (state)
					{
					// Preparing shows the pause button at once and zeroes the bar before any
					// position arrives.
					case Preparing:
						if (audioService != null)
						{
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Playing rebinds the seek bar, which sets the new duration and schedules the
					// progress updater.
					case Playing:
						isSeekBarRefreshEnabled();
						bindSeekBar();
						updatePlayButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayButtons(false);
						startBlinking();
						break;
					// Stopped clears the title unless it already shows the no_track string.
					case Stopped:
						resetSeekBar();
						updatePlayButtons(false);
						stopBlinking();
						if 
						(
								statusText != null
								&&
							!statusText.equals(
								getString(R.string.no_track))
						)
						{
							setTitleText("");
						}
						break;
					default:
						break;
					}
					// Rows are redrawn after every state change so the playing row's state
					// updates.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.veltedor.ringtonayam.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The service's seek position drives both the bar and the time label.
						int seekPosition = intent.getIntExtra("com.veltedor.ringtonayam.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else
					{
						isSeekBarTraceEnabled();
					}
				}
				else if ("com.veltedor.ringtonayam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					isNowPlayingTextEnabled();
					String nowPlay =
							intent.getStringExtra
									(
											"com.veltedor.ringtonayam.extra.NOW_PLAYING_TEXT"
									);
					// Empty text becomes the no_track string. While stopped, any other text blanks
					// the title unless it already shows no_track.
					if (nowPlay == null || nowPlay.length() == 0)
					{
						nowPlay = getString(R.string.no_track);
					}
					else if
					(
							audioService != null
							&&
						audioService.getPlayerState()
						==
						AudioService.
							PlayerState.
								Stopped
							&&
							statusText != null
							&&
							!statusText.equals
								(getString(
									R.string.no_track))
					)
					{
						nowPlay = "";
					}
					setTitleText(nowPlay);
				}
				else if ("com.veltedor.ringtonayam.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.veltedor.ringtonayam.broadcast.ERROR".equals(action))
				{
					String error = intent.getStringExtra("com.veltedor.ringtonayam.extra.ERROR_MESSAGE");
					if (error != null)
					{
						setTitleText(error);
					}
				}
			}
		}
	}

	/**
	 * Reacts to the manager's answers. Loaded and expanded playlists replace the field and are
	 * synchronised with the service, a missing file triggers expansion, and expansion errors stop
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean autoCanStart;
			String action = intent.getAction();
			if ("com.veltedor.ringtonayam.Audio245014.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the field is replaced, so it compares the service with the old
				// playlist. It is true when the service holds no playlist or holds this
				// activity's.
				autoCanStart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist
				=
						Audio245014_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					synchronizePlaylist(playlist);
					bindAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only a loaded list is saved here; an expanded one was already saved by the
					// manager because of SAVE_AFTER_EXPANDING.
					savePlaylistFile();
					if (autoCanStart)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isSeekBarRefreshEnabled();
					bindSeekBar();
					isSeekBarTraceEnabled();
					if (audioService != null && isActivePlaylist())
					{
						if (audioService
							.getPlayerState()
							==
							AudioService
								.PlayerState
									.Paused)
						{
							startBlinking();
						}
					}
					isCacheSyncEnabled();
				}
			}
			else if ("com.veltedor.ringtonayam.Audio245014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// expande a playlist
				expandPlaylist();
			}
			else if ("com.veltedor.ringtonayam.Audio245014.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				{
					autoCanStart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
					final Playlist.RepeatMode repeatMode = getRepeatMode();
					final Playlist.ShuffleMode shuffleMode = getShuffleMode();
					Playlist newPlaylist
					=
							Audio245014_PlaylistManager.getCurrentPlaylist();
					if (newPlaylist != null)
					{
						playlist = newPlaylist;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;
						synchronizePlaylist(playlist);
						bindAdapter();
						updateShuffleIndicator(getShuffleMode());
						updateRepeatIndicator(getRepeatMode());
						if (autoCanStart)
						{
							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
						}
						isCacheSyncEnabled();
					}
				}
				hideRefreshItem();
			}
			else if ("com.veltedor.ringtonayam.Audio245014.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.veltedor.ringtonayam.Audio245014.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String errorCode = intent.getStringExtra("com.veltedor.ringtonayam.PlaylistManager.extra.STATUS");
				if (errorCode != null)
				{
					// The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING changes
					// the screen.
					PlaylistStatus status = PlaylistStatus.valueOf(errorCode);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}

		private void synchronizePlaylist(Playlist newPlaylist)
		{
			// At call time the playlist field already points to newPlaylist. If the service holds
			// a different list that does not match, nothing changes. Otherwise the current track
			// is located in the new list, the service's player state is copied, and the service
			// gets the new list.
			if (audioService != null && newPlaylist != null)
			{
				Playlist streamingPlaylist = audioService.getPlaylist();
				if (streamingPlaylist != null)
				{
					Playlist.reset();
					if (!streamingPlaylist.isSameAs(playlist))
					{
						// A non-matching service playlist belongs to other playback, so it is left
						// untouched.
						if (!streamingPlaylist.matches(newPlaylist))
						{
							return;
						}
						int newCurrentTrackIndex
						= streamingPlaylist.getCurrentIndex();
						// The service's own index is trusted only while the new list holds its
						// current item there. Otherwise the track is looked up in the new list by
						// item, then by URI. A result of -1 leaves the new list's current index
						// unchanged.
						if (newCurrentTrackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(newCurrentTrackIndex), audioService.getCurrentItem()))
						{
							// procura a música corrente pelo item e, se preciso, pela URI
							AudioItem audioItem = audioService.getCurrentItem();
							if (audioItem != null)
							{
								newCurrentTrackIndex = newPlaylist.indexOf(audioItem);
								if (newCurrentTrackIndex == -1)
								{
									newCurrentTrackIndex
									=
										newPlaylist.indexOfUri(audioItem.uri);
								}
							}
							else
							{
								newCurrentTrackIndex = -1;
							}
						}
						// Only a valid index is applied; -1 keeps the new list's own current
						// index.
						if (newPlaylist.isValidIndex(newCurrentTrackIndex))
						{
							newPlaylist.setCurrentIndex(newCurrentTrackIndex);
						}
					}
					// just update the current playback state of the new local playlist from the service
					newPlaylist.playerState = audioService.getPlayerState();
				}
				audioService.setPlaylist(newPlaylist);
				audioService.startIndex = 0;
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.veltedor.ringtonayam.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.veltedor.ringtonayam.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	private PlayerType playerType = PlayerType.STREAM;

	private Runnable progressUpdater
	=
		new Runnable()
		{
			@Override
			public void run()
			{
				// Each tick copies the service position into the bar and label. A -1 position goes
				// to the bar, where ProgressBar clamps it to its minimum, and the label shows
				// 0:00. The next tick is scheduled only while playing.
				if (audioService != null)
				{
					if (seekBar != null)
					{
						int position =
							audioService
								.getPosition();
						if (position != -1)
						{
							seekBar.setProgress(position);
							setCurrentTime
								(TimeFormatter.
									format(position));
						}
						else
						{
							seekBar.setProgress
								(position);
							setCurrentTime("0:00");
						}
						if (audioService.isPlaying())
						{
							// agenda outra atualização apenas em caso de reprodução
							seekBar.postDelayed
							(progressUpdater, 1000);
						}
					}
					else
					{
						isSeekBarTraceEnabled();
					}
				}
			}
		}
	;

	@Override
	protected void onStart()
	{
		// bindRequested blocks a second bind while the first connection is still pending.
		// Receivers are registered only while their fields are null, which onStop restores. The
		// final bindSeekBar disables the bar until the service connects.
		super .onStart();
		playerType =
			PodcastPreferences.getPlayerType(this);
		if (!bound && !bindRequested)
		{
			bindRequested = true;
			Intent startIntent
			=
					new Intent("com.veltedor.ringtonayam.audio.action.START", null,
							this, AudioService.class);
			startIntent.putExtra("com.veltedor.ringtonayam.extra.PLAYER_TYPE", 0);
			bindService(startIntent,
				audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service loads this activity's cache index when it connects.
		if (!cacheBound)
		{
			bindService(new Intent("com.veltedor.ringtonayam.AudioCache.action.START", null,
					this, AudioCacheService.class),
				cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter();
			filter.addAction
				("com.veltedor.ringtonayam.broadcast.STATE_CHANGED");
			filter.addAction
				("com.veltedor.ringtonayam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction
				("com.veltedor.ringtonayam.broadcast.POSITION_CHANGED");
			filter.addAction
				("com.veltedor.ringtonayam.broadcast.TRACK_CHANGED");
			filter.addAction
				("com.veltedor.ringtonayam.broadcast.ERROR");
			filter.addCategory
				(Intent.CATEGORY_DEFAULT);
			audioReceiver =
				new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				registerReceiver
					(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter();
			filter.addAction
			(
				"com.veltedor.ringtonayam.SetRingtoneService.RINGTONE_SET"
			);
			filter.addAction
			(
				"com.veltedor.ringtonayam.SetRingtoneService.ERROR"
			);
			filter.addCategory
				(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver =
				new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver
					(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter();
			filter.addAction
			(
				"com.veltedor.ringtonayam.Audio245014.PlaylistManager.broadcast.PLAYLIST_LOADED"
			);
			filter.addAction
			(
				"com.veltedor.ringtonayam.Audio245014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
			);
			filter.addAction
			(
				"com.veltedor.ringtonayam.Audio245014.PlaylistManager.broadcast.PLAYLIST_SAVED"
			);
			filter.addAction
			(
				"com.veltedor.ringtonayam.Audio245014.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
			);
			filter.addAction
			(
				"com.veltedor.ringtonayam.Audio245014.PlaylistManager.broadcast.ERROR"
			);
			filter.addCategory
				(Intent.CATEGORY_DEFAULT);
			playlistReceiver =
				new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver
					(playlistReceiver, filter);
			}
		}
		bindSeekBar();
	}

//----------------------------------------------------------- METODO onStop -----------------------------------------------------------

	@Override
	protected void onStop()
	{
		// The playlist is saved for expandable lists unless the manager is already saving. Then
		// the sync task, both bindings and the receivers are released, the cached views are set to
		// null, and the spinner is hidden.
		super .onStop();
		if (playlistExpandable)
		{
			if (!Audio245014_PlaylistManager
				.isBusySaving(this))
			{
				savePlaylistFile();
			}
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (bound || bindRequested)
		{
			unbindService(audioConnection);
			bound = false;
			bindRequested = false;
		}
		stopBlinking();
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	void savePlaylistFile()
	{
		// The manager reads the playlist from the static setCurrentPlaylist, so it is set before
		// the SAVE intent is sent.
		Intent intent = new Intent
				(
						"com.veltedor.ringtonayam.Audio245014.PlaylistManager.action.SAVE", null,
						this,
						Audio245014_PlaylistManager.class
				);
		intent.putExtra
				(
						"com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME",
						"Audio245014_playlist.json"
				);
		Audio245014_PlaylistManager
				.setCurrentPlaylist(playlist);
		startService(intent);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive
							(
							Context context,
							Intent intent)
		{
			isCacheSyncEnabled();
		}
	}

	/**
	 * Runs off the main thread and reads the activity's fields through audio, which must be set
	 * before execute. It returns true when any cache entry changed, and onPostExecute then redraws
	 * the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{

		Audio245014 audio;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean status
				= false;

			// Without a playlist or a bound cache service there is nothing to reconcile, and false
			// is returned.
			if (audio.playlist != null
					&&
				audio.audioCacheService != null)
			{
				boolean keepCachedFiles =
					CachePreferences.isKeepFilesEnabled
						();

				boolean autoQueue =
					CachePreferences.isAutoQueueEnabled
						();

				if 
				(audio.audioService != null)
				{
					boolean
					streamingPlaylistIsCurrent
					=
						(audio.
							playlist.
								matches(
									audio.
										audioService.
											getPlaylist()));
					// When this playlist is not the one playing, the comparison item is
					// AudioItem.empty() and streamingPlaylistIsCurrent is false, so the status
					// block near the end of the loop is skipped for every row.
					AudioItem currentTrackItem = streamingPlaylistIsCurrent
							? audio.audioService.getCurrentItem()
							: AudioItem.empty();
					int size
					=
						audio.playlist.size(); 
					// Checking isCancelled on every row lets onStop's cancel end the loop early.
					for (int i = 0; i < size
							&&
						!isCancelled(); i++)
					{
						AudioItem audioItem
						=
							audio
								.playlist
									.getItem(i);
						if (audioItem
							!=
							null)
						{
							String path
							=
								audioItem
									.uri;
							boolean currentTrack
							=
								audioItem.isSameAs
									(currentTrackItem);
							if (audio
								.audioCacheService
									.contains(path))
							{
								CacheItem
									cacheItem
								=
									audio
										.audioCacheService
										.getItem(path);

								// arquivo marcado como baixado mas que não deve ser mantido
								if (cacheItem.downloaded)
								{
									// An entry marked downloaded loses the mark when files are not
									// kept or the file is gone; with keep on and the file present
									// it stays.
									if 
									(!keepCachedFiles || !audio.isCachedFileOnDisk(path))
									{
										audio.audioCacheService.setDownloaded(path, false);
										status = true;
									}
								}
								CacheItem.CacheStatus state
								=
									cacheItem.status;
								// With auto-queue on, QUEUED local items are sent for download.
								// The else branch below, which stops stale entries, runs only when
								// auto-queue is off or the state is not QUEUED.
								if (autoQueue &&
										state
											==
											CacheItem.
													CacheStatus.QUEUED)
								{
									// só coloca na fila (download) itens locais
									if (audioItem.isCacheable()
										&&
										!audioItem
											.source
												.isLive())
									{
										audio.audioCacheService
											.download(audioItem.uri, false, false);
									}
								}

								// se o estado não coincide com o estado do serviço, 
								// muda o estado do arquivo para interrompido.

								else
								{
									// A PLAYING or STREAMING entry is stopped unless it is the
									// current track of the playlist being played.
									if 
											(
											(state
											==
												CacheItem.CacheStatus.PLAYING 
											||
											state
											==
												CacheItem.
														CacheStatus.STREAMING)
											&&
											(
											!streamingPlaylistIsCurrent
											||
											!currentTrack
											)
											)
									{
										audio.audioCacheService.setStatus
										(
											path,
											CacheItem.
												CacheStatus.STOPPED
										);
										status = true;
									}
								}
							}
							// The current track's entry gets STREAMING or PLAYING while the
							// service plays, depending on isStreaming, or PAUSED while paused.
							if (streamingPlaylistIsCurrent
								&&
								currentTrack)
							{
								if (audio.audioService.isPlaying())
								{
									if 
									(
										audio.audioService.
											isStreaming()
									)
									{
										audio.audioCacheService
											.setStatus
												(
													path,
													CacheItem.
														CacheStatus.STREAMING
												)
										;
										status = true;
									}
									else
									{
										audio.audioCacheService
											.setStatus
												(path,
												CacheItem.
													CacheStatus.PLAYING)
										;
										status = true;
									}
								}
								else if (audio.audioService.isPaused())
								{
									audio.audioCacheService
										.setStatus
											(path,
												CacheItem.
														CacheStatus.PAUSED)
										;
									status = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a player only the downloaded marks are checked, using the same rule
					// as above.
					int size2 = audio
							.playlist
							.size();
					for (int i = 0; i < size2
							&&
							!isCancelled(); i++)
					{
						AudioItem audioItem
							=
								audio.
									playlist.
										getItem(i);
						if (audioItem
							!=
							null)
						{
							String path = audioItem.uri;
							if
							(
								audio.audioCacheService
									.contains(path)
							)
							{
								CacheItem cacheItem
								=
									audio
										.audioCacheService
										.getItem
											(path)
									;
								if (cacheItem.downloaded)
								{
									if 
									(!keepCachedFiles || !audio.isCachedFileOnDisk(path))
									{
										audio.audioCacheService
											.setDownloaded(path, false);
										status = true;
									}
								}
							}
						}
					}
				}
			}
			return status;
		}

		@Override
		protected void onPostExecute
				(Object result)
		{
			// doInBackground returns an autoboxed boolean; a cancelled task skips the redraw.
			Boolean status = (Boolean) result;
			boolean cancel
			=
				isCancelled();
			if (!cancel &&
					status)
			{
				// refresh list
				if (audio.recyclerView !=
						null)
				{
					RecyclerView.Adapter adapter
					=
							audio
									.recyclerView.
									getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	@Override
	protected void onResume()
	{
		super .onResume();
	}

	@Override
	protected void onRestart()
	{
		// On return for expandable lists, the manager's saved status decides: EXPANDED expands
		// again, and SAVED reloads with a one-day maximum age of 86,400,000 ms.
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus status
			=
				Audio245014_PlaylistManager
					.readStatus(this);
			if (status
				==
				PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status
				==
				PlaylistStatus.SAVED)
			{
				loadPlaylist
					(1000L *
								60 * 60 *
								24);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		// -1 means no background swatch, so the controls keep their colour; the foreground value
		// goes to applyColors, where -1 means use the theme.
		if (backgroundColor != -1)
		{
			swatchColor =
				backgroundColor;
			LinearLayout music_controls =
				(LinearLayout) findViewById(R.id.music_controls);
			if (music_controls != null)
				music_controls.setBackgroundColor(swatchColor);
		}
		applyColors(foregroundColor);
	}

	@Override
	protected void setContentView()
	{
		// Installs the layout that onCreate's lookups expect.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable
			(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio245014_activity_title);
	}

	@Override
	protected void onActivityResult
	(int requestCode, int resultCode, Intent data)
	{
		// The result code is not consulted; the permission is checked again directly. If it is now
		// granted, the pending request continues into requestSetAs for the storage permission
		// step; if not, it is dropped.
		switch (requestCode)
		{
			case REQUEST_CODE_WRITE_SETTINGS:
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					{
						requestSetAs(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(
		int requestCode, String[] permissions, int[] grantResults)
	{
		// An empty grantResults counts as denied. The pending request is cleared afterwards for
		// every request code, including ones passed to the superclass.
		switch (requestCode)
		{
			case REQUEST_CODE_SET_RINGTONE:
				if (grantResults.length > 0 &&
						grantResults[0]
							==
						PackageManager.PERMISSION_GRANTED)
				{
					setAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_CODE_SET_NOTIFICATIONSOUND:
				if (grantResults.length > 0 &&
						grantResults[0]
							==
						PackageManager.PERMISSION_GRANTED)
				{
					setAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_CODE_SET_ALARMSOUND:
				if (grantResults.length > 0 &&
						grantResults[0]
							==
						PackageManager.PERMISSION_GRANTED)
				{
					setAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

//----------------------------------------------------------- METODO updateTrackInfoViews -----------------------------------------------------------

	void updateTrackInfoViews()
	{
		// The info dialog's views exist once onCreateDialog has built it. They are filled from the
		// six trackInfo fields.
		if (trackInfoView != null)
		{
			// A missing title shows track_has_no_title instead of hiding the row.
			TextView titleTextView
			=
					(TextView)
							trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null)
			{
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
				{
					titleTextView.setText(trackInfoTitle);
				}
				else
				{
					titleTextView.setText(getString(R.string.track_has_no_title));
				}
			}
			
			View artistHeading
			=
					trackInfoView
							.findViewById(R.id.artist_heading);
			View artistLine
			=
					trackInfoView
							.findViewById(R.id.artist_line);
			TextView artistTextView
			=
					(TextView)
							trackInfoView
									.findViewById(R.id.artist_text);
			// Each optional section hides its heading, divider and text together, so an empty
			// field leaves no blank block behind.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null)
				{
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.GONE);
				}
				if (artistTextView != null)
				{
					artistTextView.setVisibility(View.GONE);
				}
			}
			
			View albumHeading
			=
					trackInfoView.findViewById(R.id.album_heading);
			View albumLine
			=
					trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView
			=
					(TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumTextView != null)
				{
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.GONE);
				}
				if (albumTextView != null)
				{
					albumTextView.setVisibility(View.GONE);
				}
			}
			
			View yearHeading
			=
					trackInfoView.findViewById(R.id.year_heading);
			View yearLine
			=
					trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView
			=
					(TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearTextView != null)
				{
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.GONE);
				}
				if (yearTextView != null)
				{
					yearTextView.setVisibility(View.GONE);
				}
			}
			
			View shoutcastHeading
			=
					trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine
			=
					trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView
			=
					(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastTextView != null)
				{
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastTextView != null)
				{
					shoutcastTextView.setVisibility(View.GONE);
				}
			}
			
			View descriptionHeading
			=
					trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine
			=
					trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView
			=
					(TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionTextView != null)
				{
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
					final ScrollView descriptionScrollView
					=
							(ScrollView)
									trackInfoView.findViewById
											(R.id.scrollview);
					if (descriptionScrollView != null)
					{
						// The scroll is posted so it runs after the new text is laid out;
						// scrolling earlier would be clamped to the old content height.
						descriptionScrollView.post
						(new Runnable()
						{
							@Override
							public void run()
							{
								descriptionScrollView.scrollTo(0, scrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionTextView != null)
				{
					descriptionTextView.setVisibility(View.GONE);
				}
			}
		}
	}

//----------------------------------------------------------- METODO resetTrackInfo -----------------------------------------------------------

	void resetTrackInfo()
	{
		// A finished lookup is forgotten, as showTrackInfo does before it posts the dialog.
		trackInfoTask = null;
		pendingItem = null;
		scrollY = 0;
	}

//----------------------------------------------------------- METODO onPrepareDialog -----------------------------------------------------------

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs on every showDialog call, so each info request starts a new lookup here rather than
		// in onCreateDialog.
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo)
				{
					updateTrackInfoViews();
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem item = pendingItem;
				if 
				(
					item 
					!= null)
				{

					// Live streams get a metadata fetch when isNewHtml allows it; otherwise an
					// empty result is shown at once.
					if (item.source.isLive())
					{
						if (isNewHtml(item.uri))
						{
							pendingItem =
								item;
							MetadataFetchTask metadataTask
							=
								new MetadataFetchTask
							(
							new Audio245014TrackListener(this, item)
							);
							trackInfoTask = metadataTask;
							metadataTask.
								execute
								(new String[]
							{
								item.uri
							});
						}
						else
						{
							showTrackInfo(item,
									DownloadResult.empty());
						}
					}
					else
					{
						pendingItem =
							item;
						InfoCallback listener =
								new Audio245014InfoCallback(this, item);
						if 
						(
							item.isAsset())
						{
							AssetTrackInfoTask assetTask =
									new AssetTrackInfoTask(listener);
							trackInfoTask = assetTask;
							try
							{
								// The asset path joins the playlist folder and the URI. For
								// example, folder "audio" and URI "a.mp3" give "audio/a.mp3",
								// while an empty or null folder leaves just "a.mp3".
								String name = item.uri;
								String path = playlist.folder; 
								String assetPath = path != null && !"".equals(path) ? path + "/" + name : name;
								assetTask.execute
										(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
							}
							catch (IOException e)
							{
								e.printStackTrace();
								// If the asset cannot be opened, the lookup state is cleared and a
								// runnable is posted to the handler with the item.
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post
									(
										new Audio245014ShowInfoRunnable(this, item)
									);
								}
							}
						}
						else
						{
							// Items that are neither live nor assets are read by URI through
							// FileFetchTask.
							FileFetchTask fileTask = new FileFetchTask(listener);
							trackInfoTask = fileTask;
							fileTask.execute
							(new String[]
							{
								item.uri
							});
						}
					}
				}
				else if (handler != null)
				{
					// With no pending item there is nothing to fetch. The progress dialog is
					// removed from a posted runnable rather than while it is still being prepared,
					// with the unable_to_get_track_info toast.
					handler.post
					(
						new Audio245014InfoFailedRunnable(this)
					);
				}
				break;
		}
	}

//----------------------------------------------------------- METODO onCreateDialog -----------------------------------------------------------

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// A dialog built here is reused until removeDialog. trackInfoView is kept so that
		// updateTrackInfoViews and onSaveInstanceState can reach the dialog's views.
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				trackInfoView
				=
					LayoutInflater
						.from(this)
						.inflate(R.layout.audio_track_info, null);
				dialog =
					new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
							new DialogInterface.
								OnClickListener()
							{
								@Override
								public void onClick
								(final DialogInterface
									dialog,
									final int which)
								{
									// OK and cancel both clear showingTrackInfo, so a recreated
									// activity does not reopen the dialog.
									showingTrackInfo =
										false;
								}
							})
						.setOnCancelListener
						(
								new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel
									(
										DialogInterface dialog
									)
									{
										showingTrackInfo = false;
									}
								}
						)
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog
				=
					new ProgressDialog(this);
				dialog
				=
					progressDialog;
				progressDialog.setMessage
					(getString
						(R.
							string.
								getting_track_info)
						)
				;
				progressDialog.setIndeterminate
					(true)
					;
				progressDialog.setOnCancelListener
							(
									new DialogInterface
											.
											OnCancelListener
											()
							{
								@Override
								public void onCancel
									(final DialogInterface
										dialog)
								{
									// Cancelling the progress dialog with a task running stops the
									// task, forgets the item and removes the dialog, so the next
									// request builds a fresh one.
									if 
										(
										trackInfoTask != null)
									{
										trackInfoTask.
											cancel(true);
										trackInfoTask =
											null;
										pendingItem =
											null;
										removeDialog
											(DIALOG_GETTING_TRACK_INFO);
									}
								}
							}
					)
					;
				break;
			default:
					dialog =
						super .
							onCreateDialog(id);
				break;
		}
		return dialog;
	}

}
