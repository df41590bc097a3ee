package com.veltedor.ringtonayam;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background worker for the playlist actions LOAD, EXPAND, SAVE and CANCEL. Each step's status is
 * saved in shared preferences, so other components can query it through the static readers below.
 */
public class Audio245008_PlaylistManager extends IntentService {
	
	/**
	 * Static so the playlist outlives this service instance, which stops itself once its queue is
	 * empty. Replaced only after a successful load or expand.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so it affects every later request this
	 * instance handles.
	 */
	private volatile boolean cancelled;
	
	public Audio245008_PlaylistManager(){
		super("Audio245008_PlaylistManager");
	}
	
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
	 * or failed during load. The status records which of these happened.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
            	// The timestamp is taken before load(), so age is measured from when loading
            	// began.
            	long loadingStarted = System.currentTimeMillis();
            	
            	loader.load(this, filename);
            	// If the loader was cancelled during load, nothing is read and the status stays
            	// as the caller set it. A failure without an exception gives ERROR_LOADING.
            	if ((!loader.isCancelled()) && (!loader.hasFailed())) {
            		long age = (loadingStarted-loader.timestamp);
            		// A maxAgeMillis of zero or less turns the age check off. A negative age
            		// counts as stale. Example: max 86,400,000 and a file 25 hours old gives age
            		// 90,000,000, so STALE and nothing is read.
            		if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) 
            			setStatus(PlaylistStatus.STALE);
            		else {
        				playlist = loader.readPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
            		}
            	} else if (loader.hasFailed())
            		setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException fnfe) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
            	// FileNotFoundException is a subclass of IOException, so its catch must come
            	// first.
            	ioe.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
        	} 
        }
        
        return playlist;
	}
	
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The preference file name and key must match the ones setStatus writes.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.veltedor.ringtonayam.Audio245008.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	
	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast,
	 * and so does an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) 
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Send a broadcast indicating that the playlist has been saved...
				Intent broadcast = new Intent();
				broadcast.setAction("com.veltedor.ringtonayam.Audio245008.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
				// Returning here keeps a successful save from falling through to the error path
				// below.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
	/**
	 * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.veltedor.ringtonayam.Audio245008.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * The STATUS extra carries the current status, so callers must call setStatus first. FILENAME
	 * and PLAYLIST_ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Send a broadcast indicating that the current operation on the playlist failed...
		Intent broadcast = new Intent();
		broadcast.setAction("com.veltedor.ringtonayam.Audio245008.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) 
			broadcast.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) 
			broadcast.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);
	}
	
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}


	// IntentService extensions
	
    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    
    @Override 
    public void onDestroy() {
    	// A save in progress is left to finish. A loader that is loading, or saving under another
    	// status, is marked cancelled.
    	if ((status != PlaylistStatus.SAVING) && (loader != null)) {
    		if (loader.isRunning() || loader.isPending())
    			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    	}

    	if ((expander != null) && (expander.isRunning() || expander.isPending()))
    		expander.cancel();
    	
		super.onDestroy();
    }
    
    
    // This method is invoked on the worker thread with a request to process. Only one Intent is processed at a time, but the processing 
    // happens on a worker thread that runs independently from other application logic. So, if this code takes a long time, it will hold 
    // up other requests to the same IntentService, but it will not hold up anything else. When all requests have been handled, the 
    // IntentService stops itself, so you should not call stopSelf(). 
    @Override
	protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		
    		if ("com.veltedor.ringtonayam.Audio245008.PlaylistManager.action.LOAD".equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			
    			// Get the parameter values...
    			final String filename = intent.getStringExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME");
    			// When the extra is absent, a file may be up to one day old.
    			final long maxAgeMillis = intent.getLongExtra("com.veltedor.ringtonayam.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
    			
    			if ((filename != null) && (!"".equals(filename))) {
    				// Try and load the playlist...
    				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            		
    				// At this stage, we have either loaded a playlist or we haven't...
            		if (!cancelled && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
            			if (playlist != null) {
                			if (playlist != null) {
                				// Send a broadcast indicating that the playlist has been successfully loaded...
                        		final Intent broadcast = new Intent();
                        		broadcast.setAction("com.veltedor.ringtonayam.Audio245008.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        		
                        		// Set the loaded playlist instance for the current playlist...
                        		loadedPlaylist = playlist;
                        		broadcast.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME", filename);
                        		sendBroadcast(broadcast);
            				}
            			} else {
            				// Send a broadcast indicating that the playlist could not be loaded...
                    		final Intent broadcast = new Intent();
                    		broadcast.setAction("com.veltedor.ringtonayam.Audio245008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    		// This is STALE, NOT_FOUND or ERROR_LOADING.
                    		broadcast.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.STATUS", status.name());
                    		broadcast.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME", filename);
                    		sendBroadcast(broadcast);
                		}
            		} else {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		}
    			} else {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    			}
    		} else if ("com.veltedor.ringtonayam.Audio245008.PlaylistManager.action.EXPAND".equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			
    			// EXPAND works on the playlist already loaded. Without one, it reports
    			// ERROR_EXPANDING with no id.
    			Playlist playlist = loadedPlaylist;
    			if (playlist != null) {
    				// Get the parameter values...
    				final String playlistId = playlist.id;
        			// All four ids must be supplied. A missing extra defaults to 0, which
        			// getStringArray rejects with Resources.NotFoundException.
        			final int filesResId = intent.getIntExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILES_RES_ID", 0);
        			final int titlesResId = intent.getIntExtra("com.veltedor.ringtonayam.PlaylistManager.extra.TITLES_RES_ID", 0);
        			final int descriptionsResId = intent.getIntExtra("com.veltedor.ringtonayam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        			final int typesResId = intent.getIntExtra("com.veltedor.ringtonayam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        			final String filename = intent.getStringExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME");
        			// A null filename passes this test, but savePlaylist then reports
        			// ERROR_SAVING.
        			boolean saveOnSuccess = ((!"".equals(filename)) && intent.getBooleanExtra("com.veltedor.ringtonayam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

        			Playlist expandedPlaylist = null;
    				
            		if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
            		} else if (playlist != null) {
        				Resources resources = this.getResources();
            			if (resources != null) {
        					// We have loaded resources from our package...
                			expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                			if (expander != null) {
                				String[] files = resources.getStringArray(filesResId);
                				String[] titles = resources.getStringArray(titlesResId);
                				String[] descriptions = resources.getStringArray(descriptionsResId);
                				String[] types = resources.getStringArray(typesResId);

                				// Copied so the expanded playlist keeps the source's creator,
                				// annotation, info, image and shuffle mode.
                				expander.creator = playlist.creator;
                				expander.annotation = playlist.annotation;
                				expander.info = playlist.info;
                				expander.image = playlist.image;
                				expander.shuffleMode = playlist.shuffleMode;
                				expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                			}
            			}
            		}
    			
            		// Checked after build, so a cancel that arrives during build discards the
            		// result.
            		if ((expander != null) && expander.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
            		} else if (expandedPlaylist != null) {
            			setStatus(PlaylistStatus.EXPANDED);
            			
            			if (expandedPlaylist != null) {
            				// Send a broadcast indicating that the playlist has been successfully expanded...
                    		final Intent broadcast = new Intent();
                    		broadcast.setAction("com.veltedor.ringtonayam.Audio245008.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    		
                    		// Set the loaded playlist instance for the current playlist...
                    		loadedPlaylist = expandedPlaylist;
                    		broadcast.putExtra("com.veltedor.ringtonayam.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    		sendBroadcast(broadcast);
        				}
            			
            			// Saving comes after the broadcast, so PLAYLIST_EXPANDED is sent even if
            			// the save then fails.
            			if (saveOnSuccess)
            				savePlaylist(expandedPlaylist, filename);
            		} else {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
            		}
    			} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
    		} else if ("com.veltedor.ringtonayam.Audio245008.PlaylistManager.action.SAVE".equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
    			
    			// Get the parameter value...
    			final Playlist playlist = loadedPlaylist;
    			final String filename = intent.getStringExtra("com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME");

    			savePlaylist(playlist, filename);
    		} else if ("com.veltedor.ringtonayam.Audio245008.PlaylistManager.action.CANCEL".equals(action)) {
    			// Cancelling is handled in onStartCommand()
    		}
    	}
    }

    
    /**
     * CANCEL is handled here because this runs on the main thread at once. onHandleIntent would
     * see it only after the current request finishes.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if ("com.veltedor.ringtonayam.Audio245008.PlaylistManager.action.CANCEL".equals(action)) {
    			cancelled = true;
    			
    			if (loader != null)
    				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    			if (expander != null) 
    				expander.cancel();

    			// Stopping runs onDestroy, which applies the same cancellation to the loader and
    			// expander.
    			stopSelf();
    		}
    	}
    	
        // The intent is still queued, so CANCEL also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }    
    
}
