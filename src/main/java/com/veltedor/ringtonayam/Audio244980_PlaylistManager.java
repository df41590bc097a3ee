/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. Each step is also stored as a status name in a private
 * SharedPreferences file, so other components can poll it through readStatus and the isLoading,
 * isSaving and isExpanding checks. A loaded or expanded playlist goes into a static field, and
 * SAVE writes whatever that field holds at that moment. CANCEL is acted on in onStartCommand on
 * the main thread: it flags the service and the active loader or expander, and the worker checks
 * those flags after each step.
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

public class Audio244980_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist stays set after the service stops between requests and is reachable
	 * by package code through the two accessors below.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status; broadcastError and the PLAYLIST_NOT_LOADED broadcast read
	 * it, so setStatus has to run before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL in onStartCommand and checked by the LOAD and EXPAND branches.
	 */
	private volatile boolean cancelled;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no STATUS key is stored; a stored name that matches no enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences (
			"com.veltedor.ringtonayam.Audio244980.PlaylistManager",
			Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				stat = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return stat;
	}
	
	/**
	 * The field is updated first, then the name is written with commit(), which saves
	 * synchronously, so a readStatus call made right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(
			"com.veltedor.ringtonayam.Audio244980.PlaylistManager",
			Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor edit = settings.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Returns the playlist only when the load succeeded and the stored copy is fresh enough;
	 * otherwise it returns null and leaves STALE, ERROR_LOADING or NOT_FOUND. Example: with maxAge
	 * 86400000, a file stamped 25 hours earlier has an age of 90000000, which is over the limit,
	 * so it is STALE. A timestamp in the future gives a negative age and is also STALE. A maxAge
	 * of zero or less skips the age check.
	 */
	private Playlist loadPlaylist(String path, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent loading does not count
				// toward the age.
				long currentMillis = System.currentTimeMillis();
				loader.load(this, path);
				// A cancelled load matches neither branch and leaves the status at LOADING; the
				// caller then reports the cancel.
				if (! loader.isCancelled() && ! loader.hasFailed()) {
					long age = currentMillis - loader.timestamp;
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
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
	 * A null playlist or a null or empty path is rejected with ERROR_SAVING and an error
	 * broadcast, before anything is written.
	 */
	private void savePlaylist(Playlist playlist, String path) {
		if (playlist == null || (path == null || "".equals(path))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
			return;
		}
		// Setting SAVING before the write makes onDestroy leave this loader running.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, path);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.veltedor.ringtonayam.Audio244980.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME", path);
				sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(path, null);
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the field, so callers set the status first; the filename and id
	 * extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.veltedor.ringtonayam.Audio244980.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * True for LOADING and also for EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean loading = false;
		PlaylistStatus stat = readStatus(context);
		if (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING) {
			loading = true;
		}
		return loading;
	}
	
	/**
	 * True for SAVING and also for EXPANDING, so during an expansion this and isLoading both
	 * return true.
	 */
	static boolean isSaving(ContextWrapper context) {
		boolean saving = false;
		PlaylistStatus stat = readStatus(context);
		if (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING) {
			saving = true;
		}
		return saving;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		PlaylistStatus stat = readStatus(context);
		if (stat == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}
	
	public Audio244980_PlaylistManager() {
		super("Audio244980_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Only the loader is spared during a save; a running expander is cancelled in either case.
		if (status == PlaylistStatus.SAVING) {
			// a running save is left to complete
		} else {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					// The loader is cancelled by setting its state directly, and only when it is
					// running or pending.
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * IntentService calls this on its worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.veltedor.ringtonayam.Audio244980.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the default is 86400000 ms, one day.
				long maxAge = intent.getLongExtra("com.veltedor.ringtonayam.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && ! "".equals(filename)) {
					Playlist result = loadPlaylist(filename, maxAge);
					// Any cancel signal drops the result, even a loaded playlist.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (result != null) {
							if (result != null) {
								Intent response = new Intent();
								response.setAction("com.veltedor.ringtonayam.Audio244980.PlaylistManager.broadcast.PLAYLIST_LOADED");
								response.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the broadcast is sent,
								// so a receiver that calls getCurrentPlaylist sees the new
								// playlist.
								setCurrentPlaylist(result);
								response.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(response);
							}
						} else {
							// broadcast that the playlist was not loaded
							Intent bad = new Intent();
							bad.setAction("com.veltedor.ringtonayam.Audio244980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							bad.addCategory(Intent.CATEGORY_DEFAULT);
							// At this point the status is whatever loadPlaylist left: STALE,
							// ERROR_LOADING or NOT_FOUND.
							bad.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.STATUS", status.name());
							bad.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(bad);
						}
					}
				} else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.veltedor.ringtonayam.Audio244980.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expands the playlist held in the static field, not one named by the intent; with
				// no current playlist the branch ends in ERROR_EXPANDING.
				Playlist src = Audio244980_PlaylistManager.getCurrentPlaylist();
				if (src != null) {
					String playlistId = src.id;
					Playlist dest = null;
					
					// Each resource-id extra defaults to 0 when absent.
					int filesId = intent.getIntExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.veltedor.ringtonayam.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.veltedor.ringtonayam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("com.veltedor.ringtonayam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME");
					
					// "".equals(null) is false, so a missing filename still allows a save;
					// savePlaylist then rejects the null path with ERROR_SAVING.
					boolean save = ! "".equals(filename) && intent.getBooleanExtra("com.veltedor.ringtonayam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// A cancel that arrived before expansion ends the request here, before any
					// resources are read.
					if (cancelled == true) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, src.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(src.id, src.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								
								// Copies the source metadata, so the expanded playlist keeps the
								// creator, annotation, info, image and shuffle mode.
								expander.creator = src.creator;
								expander.annotation = src.annotation;
								expander.info = src.info;
								expander.image = src.image;
								expander.shuffleMode = src.shuffleMode;
								
								// If build() returns null, dest stays null and the code below
								// reports ERROR_EXPANDING.
								dest = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// a cancel that arrived while the expander ran is reported here
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (dest == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (dest != null) {
							Intent result = new Intent();
							result.setAction("com.veltedor.ringtonayam.Audio244980.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, as in LOAD, so receivers of
							// PLAYLIST_EXPANDED read the expanded playlist.
							setCurrentPlaylist(dest);
							result.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.PLAYLIST_ID", dest.id);
							sendBroadcast(result);
						}
						
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(dest, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.veltedor.ringtonayam.Audio244980.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is set even when savePlaylist then rejects a null playlist or an empty
				// filename.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME");
				savePlaylist (
					currentPlaylist,
					filename);
			} else if ("com.veltedor.ringtonayam.Audio244980.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
		// instead of waiting behind queued work; super still queues the intent, and onHandleIntent
		// ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.veltedor.ringtonayam.Audio244980.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null) expander.cancel();
				// stopSelf leads to onDestroy, which again cancels any loader or expander that is
				// still running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
