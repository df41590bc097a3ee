/*
 * Runs as an IntentService that loads, expands and saves one shared Playlist on its worker thread,
 * one queued intent at a time, and reports each outcome by broadcast. A load or expand result goes
 * into the static currentPlaylist before its success broadcast, so receivers can fetch it with
 * getCurrentPlaylist, and SAVE writes whatever playlist is stored there. Each status change is
 * kept both in a volatile field and in private shared preferences, so other components can poll it
 * through the static status helpers. A CANCEL intent takes effect in onStartCommand, before it is
 * queued, by flagging the service and the active loader or expander.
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

public class Audio245011_PlaylistManager extends IntentService
{
	private static final String STATUS_PREFERENCE_NAME = "com.veltedor.ringtonayam.Audio245011.PlaylistManager";

	private static final String ACTION_LOAD           = "com.veltedor.ringtonayam.Audio245011.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND         = "com.veltedor.ringtonayam.Audio245011.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE           = "com.veltedor.ringtonayam.Audio245011.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL         = "com.veltedor.ringtonayam.Audio245011.PlaylistManager.action.CANCEL";

	private static final String PLAYLIST_LOADED       = "com.veltedor.ringtonayam.Audio245011.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED   = "com.veltedor.ringtonayam.Audio245011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED     = "com.veltedor.ringtonayam.Audio245011.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED        = "com.veltedor.ringtonayam.Audio245011.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_MANAGER_ERROR = "com.veltedor.ringtonayam.Audio245011.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME        = "com.veltedor.ringtonayam.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE         = "com.veltedor.ringtonayam.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS          = "com.veltedor.ringtonayam.PlaylistManager.extra.STATUS";

	private static final String EXTRA_FILES_RES_ID    = "com.veltedor.ringtonayam.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID   = "com.veltedor.ringtonayam.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCS_RES_ID    = "com.veltedor.ringtonayam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TYPES_RES_ID    = "com.veltedor.ringtonayam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID     = "com.veltedor.ringtonayam.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXP  = "com.veltedor.ringtonayam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Set from the main thread in onStartCommand and read by the worker thread between steps,
	 * hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives this service instance and is shared with every caller of the getter
	 * and setter in this process.
	 */
	private static Playlist currentPlaylist;

	private volatile Playlist.PlaylistLoader  playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError reports it and
	 * onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio245011_PlaylistManager()
	{
		super("Audio245011_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, since an expand may end
	 * with a save.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING)
			);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING)
			);
	}

	/**
	 * Reads the status under the "STATUS" key and returns UNKNOWN when none has been stored yet;
	 * valueOf throws if the stored text names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		final SharedPreferences statusPreferences = contextWrapper.getSharedPreferences(STATUS_PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (statusPreferences != null)
		{
			if (statusPreferences.contains("STATUS"))
			{
				playlistStatus = PlaylistStatus.valueOf(statusPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			} // if
		} // if

		return playlistStatus;
	} // readStatus

	/**
	 * Sets the field first, then writes the name with commit, which writes synchronously, so a
	 * readStatus call made after this returns sees the new value.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;

		final SharedPreferences statusPreferences = getSharedPreferences(STATUS_PREFERENCE_NAME, Context.MODE_PRIVATE);

		if (statusPreferences != null)
		{
			final SharedPreferences.Editor editor = statusPreferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			} // if
		} // if
	} // setStatus

	/**
	 * Returns a playlist only when the file loads and is fresh enough; every other path returns
	 * null, and apart from a cancel each one sets a status the caller can report.
	 */
	private Playlist loadPlaylist(final String filename, final long maxTimeMillis)
	{
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null)
		{
			try
			{
				// Taken before load, so the age is measured from when loading began.
				final long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				{
					// A cancel returns null here without changing the status.
					if (playlistLoader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					} // if
					return playlist;
				} // if

				final long loadedTime = playlistLoader.timestamp;
				final long age = now - loadedTime;

				// A maxTimeMillis of zero or less turns the check off. With the default of
				// 86,400,000 ms and a timestamp 90,000,000 ms before now, the age exceeds the
				// limit, so the status becomes STALE and the playlist is never read; a timestamp
				// later than now gives a negative age and is also treated as stale.
				if ((maxTimeMillis > 0) && ((age < 0) || (age > maxTimeMillis)))
				{
					setStatus(PlaylistStatus.STALE);
				} // if
				else
				{
					playlist = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} // else
			} // try
			catch (final FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} // catch
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} // catch
		} // if

		return playlist;
	} // loadPlaylist

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING. On success the
	 * return skips the error path, while an IOException falls through to it, so each call ends
	 * with exactly one broadcast: PLAYLIST_SAVED or the error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if ((playlist != null) && (filename != null) && !("".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					{
						final Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(PLAYLIST_SAVED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						sendBroadcast(broadcastIntent);
					} // block
					return;
				} // try
				catch (final IOException e)
				{
					e.printStackTrace();
				} // catch
			} // if
		} // if

		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	} // savePlaylist

	/**
	 * Carries the current status name so receivers can tell which failure occurred; the filename
	 * and playlist ID extras are added only when not null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(PLAYLIST_MANAGER_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		} // if
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		} // if

		sendBroadcast(broadcastIntent);
	} // broadcastError

	@Override
	public void onCreate()
	{
		super.onCreate();
	} // onCreate

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// Each branch sets an in-progress status first, so readStatus reports work as soon as
			// the handler picks up the intent.
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxTime = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);

				Playlist playlist = null;

				if ((filename == null) || "".equals(filename))
				{
					// No filename specified; report an error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} // if

				playlist = loadPlaylist(filename, maxTime);

				// Any of the three cancel signals wins over the load result, so a playlist loaded
				// just before a cancel is dropped and not stored.
				if (cancelled || (playlistLoader == null ? false : playlistLoader.isCancelled()) || (playlistExpander == null ? false : playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

					return;
				} // if

				if (playlist != null)
				{
					if (playlist != null)
					{
						final Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before the broadcast so a receiver that calls getCurrentPlaylist
						// on PLAYLIST_LOADED finds the new playlist.
						setCurrentPlaylist(playlist);

						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						sendBroadcast(broadcastIntent);
					} // if
				} // if
				else
				{
					final Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The status tells receivers why nothing loaded, such as NOT_FOUND, STALE or
					// ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					sendBroadcast(broadcastIntent);
				} // else
			} // if
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding works on the playlist left by an earlier LOAD or EXPAND; without one
				// the request ends in ERROR_EXPANDING with neither filename nor ID.
				final Playlist sourcePlaylist = getCurrentPlaylist();
				Playlist playlist = null;

				if (sourcePlaylist != null)
				{
					final String playlistId = sourcePlaylist.id;

					// An absent resource-ID extra reads as 0, for which getStringArray throws, so
					// the sender must supply all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so with the flag set the later save still
					// runs and ends in ERROR_SAVING.
					final boolean savePlaylistAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXP, false));

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						playlist = null;
						return;
					} // if
					else if (sourcePlaylist != null)
					{
						final Resources resources = getResources();

						if (resources != null)
						{
							playlist = null;
							// The new playlist keeps the source's ID and title and copies its
							// other metadata below; only the tracks come from the four resource
							// arrays.
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

							if (playlistExpander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descs = resources.getStringArray(descsResId);
								final String[] types = resources.getStringArray(typesResId);

								playlistExpander.creator = sourcePlaylist.creator;
								playlistExpander.location = sourcePlaylist.location;
								playlistExpander.info = sourcePlaylist.info;
								playlistExpander.image = sourcePlaylist.image;
								playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;

								playlist = playlistExpander.addTracks(files, titles, descs, types).build();
							} // if  (playlistExpander)
						} // if  (resources)
					} // else if (sourcePlaylist)

					// Checked after building, so a cancel that arrives during addTracks or build
					// discards the result even if a playlist was produced.
					if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} // if
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							setCurrentPlaylist(playlist);

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							sendBroadcast(broadcastIntent);
						} // if

						// Saving runs on this same worker thread, so the status moves through
						// EXPANDED, SAVING, then SAVED or ERROR_SAVING before the next queued
						// intent starts.
						if (savePlaylistAfterExpanding)
						{
							savePlaylist(playlist, filename);
						} // if
					} // if
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} // else
				} // if  (sourcePlaylist)
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} // else
			} // else if
			else if (ACTION_SAVE.equals(action))
			{
				// Saves the shared current playlist; if none is stored, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			} // else if
			else if (ACTION_CANCEL.equals(action))
			{
				; // Nothing to do.  Cancelling is handled in onStartCommand.
			} // else if
		} // if
	} // onHandleIntent

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Runs on the main thread for every start, before the intent is queued, so a CANCEL
		// reaches a job already running on the worker thread instead of waiting behind it.
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (playlistLoader != null)
				{
					// The loader is cancelled by setting its state directly, while the expander
					// uses its cancel method.
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				} // if

				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				} // if

				stopSelf();
			} // if
		} // if

		// The superclass still queues the CANCEL intent, and its handler branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand

	@Override
	public void onDestroy()
	{
		// Don't interrupt if saving
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null)
			{
				if (playlistLoader.isPending() || playlistLoader.isRunning())
				{
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				} // if
			} // if
		} // if

		// Unlike the loader, a pending or running expander is cancelled even while saving.
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			} // if
		} // if

		super.onDestroy();
	} // onDestroy
} // class Audio245011_PlaylistManager
