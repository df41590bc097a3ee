/*
 * Runs playlist work in the background: it loads a stored playlist, expands it with tracks from
 * resource arrays, and saves it. Each queued intent reaches onHandleIntent on one worker thread,
 * while onStartCommand sees a cancel request on the main thread first. Every setStatus call writes
 * the status to SharedPreferences, so the static isLoading, isExpanding and isSaving helpers can
 * read progress from any context. A load or expand that succeeds puts its result in the static
 * currentPlaylist, which expand and save then read, so a load, an expand or setCurrentPlaylist
 * must come first.
 */
package com.veltedor.ringtonayam;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio245021_PlaylistManager extends IntentService {
	private static final String PREFERENCES_NAME = "com.veltedor.ringtonayam.Audio245021.PlaylistManager";
	private static final String STATUS_PREFERENCES_KEY = "STATUS";
	private static final String LOAD_ACTION = "com.veltedor.ringtonayam.Audio245021.PlaylistManager.action.LOAD";
	private static final String EXPAND_ACTION = "com.veltedor.ringtonayam.Audio245021.PlaylistManager.action.EXPAND";
	private static final String SAVE_PLAYLIST_ACTION = "com.veltedor.ringtonayam.Audio245021.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = "com.veltedor.ringtonayam.Audio245021.PlaylistManager.action.CANCEL";
	private static final String PLAYLIST_LOADED_BROADCAST = "com.veltedor.ringtonayam.Audio245021.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.veltedor.ringtonayam.Audio245021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = "com.veltedor.ringtonayam.Audio245021.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST = "com.veltedor.ringtonayam.Audio245021.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST = "com.veltedor.ringtonayam.Audio245021.PlaylistManager.broadcast.ERROR";
	public static final String FILENAME_EXTRA = "com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME";
	public static final String PLAYLIST_ID_EXTRA = "com.veltedor.ringtonayam.PlaylistManager.extra.PLAYLIST_ID";
	public static final String STATUS_EXTRA = "com.veltedor.ringtonayam.PlaylistManager.extra.STATUS";
	public static final String FILES_RES_ID_EXTRA = "com.veltedor.ringtonayam.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = "com.veltedor.ringtonayam.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.veltedor.ringtonayam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = "com.veltedor.ringtonayam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String MAX_AGE_MILLISECS_EXTRA = "com.veltedor.ringtonayam.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.veltedor.ringtonayam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist; access is not synchronized.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the last value given to setStatus and feeds the STATUS_EXTRA of outgoing broadcasts;
	 * the constructor's UNKNOWN is set here only and is not written to preferences.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel this object
	 * while onHandleIntent uses it on the worker thread; it holds the loading loader or, during a
	 * save, the saving one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent, then checked after a load and before an expansion starts.
	 */
	private volatile boolean cancelled;

	public Audio245021_PlaylistManager() {
		super("Audio245021_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so both helpers report true
	 * during an expansion.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status;
		status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status;
		status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored string that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status;
		SharedPreferences preferences;
		status = PlaylistStatus.UNKNOWN;
		preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_PREFERENCES_KEY))
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFERENCES_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A loader is cancelled only when the status is not SAVING, so a save in progress is left to
	 * finish while loads and expansions are stopped.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Runs before the intent is queued, so a cancel reaches the running loader or expander at once
	 * rather than waiting behind it; the cancel intent is still passed on and later reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		String filename;
		Intent returnIntent;
		long maxAgeMillis;
		Playlist playlist;
		Playlist sourcePlaylist;
		Resources resources;
		int filesResId, titlesResId, descriptionsResId, trackTypesResId;
		String files[];
		String titles[];
		String descriptions[];
		String trackTypes[];
		String playlistId;
		boolean saveAfterExpanding;
		if (intent != null) {
			action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(FILENAME_EXTRA);
				// Without the extra, a stored playlist older than 86400000 ms, which is 24 hours,
				// counts as stale.
				maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is tested before the result, so a cancelled load reports an
					// error broadcast with CANCELLED_LOADING even if a playlist came back; an
					// expander cancelled earlier on this instance also counts.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							returnIntent = new Intent();
							returnIntent.setAction(PLAYLIST_LOADED_BROADCAST);
							returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							returnIntent.putExtra(FILENAME_EXTRA, filename);
							sendBroadcast(returnIntent);
						}
					} else {
						// A null playlist without cancellation carries the reason loadPlaylist
						// set, such as STALE, NOT_FOUND or ERROR_LOADING, in STATUS_EXTRA.
						returnIntent = new Intent();
						returnIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
						returnIntent.putExtra(STATUS_EXTRA, status.name());
						returnIntent.putExtra(FILENAME_EXTRA, filename);
						sendBroadcast(returnIntent);
					}
				} else {
					// Reached when the filename extra is missing or empty; no loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					// A missing resource ID extra gives 0, which is not a valid resource, so
					// getStringArray would throw Resources.NotFoundException; callers must send
					// all four IDs.
					filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					filename = intent.getStringExtra(FILENAME_EXTRA);
					// The save flag is read whenever the filename is not exactly empty; with a
					// null filename and the flag true, savePlaylist later rejects the null name
					// and broadcasts ERROR_SAVING.
					saveAfterExpanding = "".equals(filename) == false ? intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false) : false;
					playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						resources = getResources();
						if (resources != null) {
							// Assigned to the field before addTracks runs, so a cancel from
							// onStartCommand or onDestroy can reach this expander mid-build.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								// Copies the loaded playlist's metadata onto the
								// expander so the expanded playlist keeps them.
								expander.creator = sourcePlaylist.creator;
								expander.annotation = sourcePlaylist.annotation;
								expander.info = sourcePlaylist.info;
								expander.image = sourcePlaylist.image;
								expander.shuffleMode = sourcePlaylist.shuffleMode;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Catches a cancel that arrived during addTracks; the id saved in playlistId
					// still identifies the source playlist in the error broadcast.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							returnIntent = new Intent();
							returnIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							returnIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							sendBroadcast(returnIntent);
						}
						// The save runs after the expanded broadcast, so the status moves
						// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(currentPlaylist, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns a playlist only when it is fresh. Otherwise it returns null with status set to
	 * STALE, NOT_FOUND or ERROR_LOADING. It also returns null, leaving status at LOADING, when the
	 * loader ends cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist;
		long currentTime;
		long age;
		playlist = null;
		// Stored in the field before load runs, so a cancel can set its state while loading.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before loading, so the age is measured from the moment the
				// request started.
				currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with a timestamp 1000 ms before currentTime and the default
					// maximum, age is 1000, within 86400000, so the playlist is read and FRESH is
					// set; a timestamp later than currentTime gives a negative age and counts as
					// STALE.
					age = currentTime - loader.timestamp;
					// A non-positive maximum age means the stored playlist never goes stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves the given playlist under filename and sends PLAYLIST_SAVED_BROADCAST; a null playlist,
	 * a null or empty filename, or an IOException all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent returnIntent;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one that wraps the playlist; since the status is
			// SAVING, onDestroy leaves this loader running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				returnIntent = new Intent();
				returnIntent.setAction(PLAYLIST_SAVED_BROADCAST);
				returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
				returnIntent.putExtra(FILENAME_EXTRA, filename);
				sendBroadcast(returnIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Uses commit rather than apply so the value is written before the method returns and
	 * readStatus elsewhere sees it at once.
	 */
	private void setStatus(PlaylistStatus status) {
		SharedPreferences preferences;
		SharedPreferences.Editor editor;
		this.status = status;
		preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_PREFERENCES_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers call setStatus first; filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent returnIntent;
		returnIntent = new Intent();
		returnIntent.setAction(ERROR_BROADCAST);
		returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
		returnIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
			returnIntent.putExtra(FILENAME_EXTRA, filename);
		if (playlistId != null)
			returnIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		sendBroadcast(returnIntent);
	}
}
