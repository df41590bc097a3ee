package com.veltedor.ringtonayam;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists and reports
 * the results through broadcast intents.
 * <p/>
 * The current working playlist is held in a static field of this class.
 * The state of the manager is kept in shared preferences so that it can
 * be queried by other components.
 */
public class Audio245014_PlaylistManager extends IntentService {
	

	/**
	 * The current working Playlist instance being managed by this service,
	 * or null if none.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Current state of this manager; also written to shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** 
	 * Whether jobs running in this service have been cancelled.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Reference to the current loading or saving object.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	
	/**
	 * Reference to the current expanding object.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	
	
	/** Creates a new Playlist Manager IntentService instance.  */
	public Audio245014_PlaylistManager() {
		// The name given here is the name of the worker thread that runs onHandleIntent.
		super("Audio245014_PlaylistManager");
	}
	
	/**
	 * @return  Returns the static current working playlist, or null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * Loads a playlist from a filename.
	 * @param currentFile  Base name of the cached playlist file.
	 * @param maxSaveFileOldAgeMillisecs  Acceptable age of the currentFile 
	 * on record before considered too old, or zero or negative to ignore age.
	 * @return  Returns a Playlist instance if one could be loaded, else null. 
	 * Sets the status to fresh, stale, not found or error loading.
	 */
	private Playlist loadPlaylist(String currentFile, long maxSaveFileOldAgeMillisecs) {
		Playlist result = null;
		
		// Kept in a field so a CANCEL handled in onStartCommand on the main thread can mark it
		// cancelled while this load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before opening, so the file's age is measured from when the
				// load began.
				final long timeNow = System.currentTimeMillis();
				loader.load(this, currentFile);
				// If the loader was cancelled, the result stays null and the status is left
				// unchanged. A failure without throwing gives ERROR_LOADING.
				if (!( (loader.isCancelled()) || (loader.hasFailed()) )) {
					final long timeSpan = timeNow - loader.timestamp;
					// With max age 86400000 and a file saved 90000000 ms ago, the span is too
					// large, so STALE is set and nothing is read. A negative span means the saved
					// time is later than now, which also counts as stale. A max age of zero or
					// less skips this check.
					if ((maxSaveFileOldAgeMillisecs > 0L) && ((timeSpan < 0L) || (timeSpan > maxSaveFileOldAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before IOException, because FileNotFoundException is a
				// subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;		
	}

	/**
	 * @param owner  Context to own the SharedPreferences instance.
	 * @return  Returns status value read from shared preferences, or 
	 * UNKNOWN if no such status available.
	 */
	static PlaylistStatus readStatus(ContextWrapper owner) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences file name and the "STATUS" key must match those used in setStatus.
		final SharedPreferences prefs = owner.getSharedPreferences(
				"com.veltedor.ringtonayam.Audio245014.PlaylistManager", MODE_PRIVATE);
		if ( (prefs != null) && prefs.contains("STATUS") ) {
			// The stored string must be a PlaylistStatus name. If a constant is renamed, an older
			// stored value makes valueOf throw.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}


	/**
	 * Sets the static singleton current working playlist.
	 * @param playlist  The playlist to set.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves a playlist to a filename.
	 * @param playlist  Playlist to save.
	 * @param currentFile  Filename of the file to save the playlist as.
	 */
	private void savePlaylist(Playlist playlist, String currentFile) {
		// A null playlist or a null or empty file name writes nothing and reports ERROR_SAVING.
		if ((playlist == null) || (currentFile == null) || "".equals(currentFile)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(currentFile, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					// SAVED is set and broadcast only if save returns without throwing.
					loader.save(this, currentFile);
					setStatus(PlaylistStatus.SAVED);		
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.veltedor.ringtonayam.Audio245014.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME", currentFile);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(currentFile, null);
				}
			}
		}
	}

	/**
	 * Sets the instance status of this service and stores it in shared 
	 * preferences.
	 * @param newStatus  New status flag value to set.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError reads status from it. commit writes
		// synchronously, so readStatus in other components sees the new value at once.
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(
				"com.veltedor.ringtonayam.Audio245014.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Sends an error broadcast carrying the current status.
	 * @param currentFile  Local working file name being processed, if any.
	 * @param currentPlaylistId  Id of the playlist being expanded, if any.
	 */
	private void broadcastError(String currentFile, String currentPlaylistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.veltedor.ringtonayam.Audio245014.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must call setStatus before this, since the broadcast carries the field's current
		// value.
		broadcastIntent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.STATUS", status.name());
		if (currentFile != null) {
			broadcastIntent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME", currentFile);
		}
		if (currentPlaylistId != null) {
			broadcastIntent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistId);
		}
		sendBroadcast(broadcastIntent);		
	}
	
	/**
	 * @param owner  Context to own the SharedPreferences instance.
	 * @return  Returns true if we are expanding.
	 */
	static boolean isExpanding(ContextWrapper owner) {
		return readStatus(owner) == PlaylistStatus.EXPANDING;		
	}
	
	/**
	 * @param owner  Context to own the SharedPreferences instance.
	 * @return  Returns true if we are busy loading or expanding currently.
	 */
	static boolean isBusyLoading(ContextWrapper owner) {
		final PlaylistStatus status = readStatus(owner);
		// EXPANDING counts as busy for both loading and saving.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);		
	}

	/**
	 * @param owner  Context to own the SharedPreferences instance.
	 * @return  Returns true if we are busy saving or expanding currently.
	 */
	static boolean isBusySaving(ContextWrapper owner) {
		final PlaylistStatus status = readStatus(owner);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);		
	}

	
	@Override
	public void onCreate () {
		super.onCreate();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.veltedor.ringtonayam.Audio245014.PlaylistManager.action.LOAD".equals(action)) {
				// Performs background load of playlist
				setStatus(PlaylistStatus.LOADING);
				final String currentFile = intent.getStringExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				final long maxSaveFileOldAgeMillisecs = intent.getLongExtra(
						"com.veltedor.ringtonayam.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L
					);
			    if ( (currentFile == null) || "".equals(currentFile) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(currentFile, null);
			    } else {
					final Playlist loadedPlaylist = loadPlaylist(currentFile, maxSaveFileOldAgeMillisecs);
					// The loaded result is dropped if a cancel reached the flag, the loader or the
					// expander.
					if (!cancelled && (!( (loader != null) && loader.isCancelled() ))
							&& ( (expander == null) || !expander.isCancelled() )) {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.veltedor.ringtonayam.Audio245014.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is set before the broadcast, so receivers can fetch
								// it through getCurrentPlaylist.
								setCurrentPlaylist(loadedPlaylist);
								broadcastIntent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME", currentFile);
								sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.veltedor.ringtonayam.Audio245014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This carries whatever status loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME", currentFile);
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(currentFile, null);
					}
			    }
				
			} else if ("com.veltedor.ringtonayam.Audio245014.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps this run consistent even if the static field is replaced
				// meanwhile.
				final Playlist cachedPlaylist = currentPlaylist;
				String currentPlaylistId = null;
				if (cachedPlaylist != null) {
					currentPlaylistId = cachedPlaylist.id;
					// All four resource ids must be supplied. The default of 0 names no resource,
					// and getStringArray then throws.
					final int filesResId = intent.getIntExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.veltedor.ringtonayam.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.veltedor.ringtonayam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.veltedor.ringtonayam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String currentFile = intent.getStringExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME");
					// A null file name passes this check. In that case savePlaylist reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (
						(!"".equals(currentFile)) && 
						intent.getBooleanExtra("com.veltedor.ringtonayam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) 
					);
					Playlist playlist = null;
				    if (cancelled) {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
				    } else {		// Expand it
						if (cachedPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// Kept in a field so a CANCEL can stop the build through
								// expander.cancel().
								expander = new Playlist.PlaylistExpander(cachedPlaylist.id, cachedPlaylist.title);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypesStr = resources.getStringArray(trackTypesResId);
									expander.creator = cachedPlaylist.creator;
									expander.annotation = cachedPlaylist.annotation;
									expander.info = cachedPlaylist.info;
									expander.image = cachedPlaylist.image;
									expander.shuffleMode = cachedPlaylist.shuffleMode;
									playlist = expander.addTracks(files, titles, descriptions, trackTypesStr).build();
								}
							}
						}
				    }
				    // A cancel during the build wins over any playlist it produced.
				    if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
				    } else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.veltedor.ringtonayam.Audio245014.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// The save runs after the EXPANDED broadcast, moving status to SAVING
							// and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, currentFile);
						}
				    } else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
				    }
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if ("com.veltedor.ringtonayam.Audio245014.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If no playlist is current, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME"));
			
			} else if ("com.veltedor.ringtonayam.Audio245014.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so a CANCEL acts while onHandleIntent is busy on
		// the worker. The same intent is still queued afterwards and does nothing there.
		if ((intent != null) && "com.veltedor.ringtonayam.Audio245014.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// This ends the service, which triggers onDestroy. A later start creates a new
			// instance with cancelled reset to false.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// Stop running jobs, but let a save finish.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()) ) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if ( (expander != null) && (expander.isPending() || expander.isRunning()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
}
