/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each step is recorded as a PlaylistStatus in private shared preferences, and results go out as
 * local broadcasts. Load reads a file through Playlist.PlaylistLoader and keeps it only if fresh
 * enough; expand builds a new playlist from the current one plus four string-array resources
 * through Playlist.PlaylistExpander, optionally saving it; save writes the current playlist. The
 * static current playlist is what expand and save read, and a successful load or expand replaces
 * it. Cancel requests are caught in onStartCommand on the main thread so they can reach a request
 * already running on the worker.
 */
package com.mivorio.dev731714.app796868;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio622110_PlaylistManager extends IntentService
{
	/**
	 * Preferences file holding the status key written by setStatus; other components read it back
	 * through readStatus without binding to the service.
	 */
	private static final String c_strPrefName = "com.mivorio.dev731714.app796868.Audio622110.PlaylistManager";

	private static final String c_strPrefKey_Status = "STATUS";

	private static final String c_strActionPrefix = "com.mivorio.dev731714.app796868.Audio622110.PlaylistManager.";

	/**
	 * Carries a PlaylistStatus name on error and not-loaded broadcasts.
	 */
	public static final String c_strExtra_Status = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
	public static final String c_strExtra_Filename = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
	public static final String c_strExtra_PlaylistId = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Long extra; zero or negative accepts a file of any age, and a load intent without it falls
	 * back to one day.
	 */
	public static final String c_strExtra_MaxAgeMillisecs = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Int extras naming the string-array resources read by the expand action; a missing one reads
	 * as 0.
	 */
	public static final String c_strExtra_FileNamesResourceId = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
	public static final String c_strExtra_TrackTitlesResourceId = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
	public static final String c_strExtra_TrackDescsResourceId = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String c_strExtra_TrackTypesResourceId = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Boolean read only when the filename extra is not the empty string.
	 */
	public static final String c_strExtra_SaveAfterExpanding = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String c_strBroadcastPrefix = "com.mivorio.dev731714.app796868.Audio622110.PlaylistManager.broadcast.";

	public static final String c_strBroadcast_PlaylistLoaded = c_strBroadcastPrefix + "PLAYLIST_LOADED";
	public static final String c_strBroadcast_PlaylistNotLoaded = c_strBroadcastPrefix + "PLAYLIST_NOT_LOADED";
	public static final String c_strBroadcast_PlaylistExpanded = c_strBroadcastPrefix + "PLAYLIST_EXPANDED";
	public static final String c_strBroadcast_PlaylistSaved = c_strBroadcastPrefix + "PLAYLIST_SAVED";
	public static final String c_strBroadcast_Error = c_strBroadcastPrefix + "ERROR";

	static final String c_strAction_LoadPlaylist = c_strActionPrefix + "action.LOAD";
	static final String c_strAction_SavePlaylist = c_strActionPrefix + "action.SAVE";
	public static final String c_strAction_ExpandPlaylist = c_strActionPrefix + "action.EXPAND";
	private static final String c_strAction_Cancel = c_strActionPrefix + "action.CANCEL";

	/**
	 * 86,400,000 ms, the default max age for a load intent that omits the max-age extra.
	 */
	private static final long c_lMillisecsPerDay = 1000L * 60L * 60L * 24L;

	/**
	 * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
	 */
	private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by the worker for each load, save and expand, and marked cancelled from the main
	 * thread by onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader m_loader;
	private volatile Playlist.PlaylistExpander m_expander;
	/**
	 * Set by a cancel request and not cleared while this instance runs, so later loads and expands
	 * it handles report as cancelled.
	 */
	private volatile boolean m_blnCancelled;

	private android.support.v4.content.LocalBroadcastManager m_broadcastManager;

	/**
	 * Static, so it outlives a single service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist m_currentPlaylist;

	public Audio622110_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super(Audio622110_PlaylistManager.class.getSimpleName());
	}

	static Playlist getCurrentPlaylist()
	{
		return m_currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		m_currentPlaylist = playlist;
	}

	// Returns a new intent that loads the playlist from the given file
	static Intent createLoadIntent(Context context, String strFilename)
	{
		Intent intent = new Intent(c_strAction_LoadPlaylist, null, context,
			Audio622110_PlaylistManager.class);
		intent.putExtra(c_strExtra_Filename, strFilename);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
		intent.putExtra(c_strExtra_MaxAgeMillisecs, (long)0);

		return intent;
	}

	/**
	 * Reads the status persisted by setStatus, so it shows the last step reached even from outside
	 * the service; with no stored key it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences pref = context.getSharedPreferences(c_strPrefName, Context.MODE_PRIVATE);

		if (pref != null && pref.contains(c_strPrefKey_Status))
		{
			String strStatus = pref.getString(c_strPrefKey_Status, PlaylistStatus.UNKNOWN.name());

			status = PlaylistStatus.valueOf(strStatus);
		}

		return status;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		// Expanding is really Loading at the highest level
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		// Expanding is really Saving at the highest level
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix()
	{
		return c_strActionPrefix;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		m_broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// An unfinished loader is marked cancelled, but not while the status is SAVING, so a write
		// in progress is not marked cancelled.
		if (m_status != PlaylistStatus.SAVING && m_loader != null && (m_loader.isPending() || m_loader.isRunning()))
			m_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (m_expander != null && (m_expander.isPending() || m_expander.isRunning()))
			m_expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the IntentService worker thread, one intent at a time in arrival order.
		if (intent != null)
		{
			final String strAction = intent.getAction();

			if (c_strAction_LoadPlaylist.equals(strAction))
			{
				setStatus(PlaylistStatus.LOADING);

				String strFileName = intent.getStringExtra(c_strExtra_Filename);
				long lMaxAge = intent.getLongExtra(c_strExtra_MaxAgeMillisecs, c_lMillisecsPerDay);

				// A missing or empty name fails at once; the error broadcast carries the filename
				// only when it is not null.
				if (strFileName == null || "".equals(strFileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(strFileName, null);
				}
				else
				{
					// Try to load the playlist from the file
					Playlist playlist = loadPlaylist(strFileName, lMaxAge);

					// Cancellation is checked after the load, so a cancel overrides whatever
					// status loadPlaylist set, FRESH included; the expander test also covers an
					// expander left from an earlier expand in this instance.
					if (m_blnCancelled || (m_loader != null && m_loader.isCancelled()) ||
						(m_expander != null && m_expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(strFileName, null);
					}
					else if (playlist != null)
						broadcastPlaylistLoaded(strFileName, playlist);
					else
						broadcastPlaylistNotLoaded(strFileName);
				}
			}
			else if (c_strAction_ExpandPlaylist.equals(strAction))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expands whatever playlist was last loaded, expanded or set; without one the
				// action fails with ERROR_EXPANDING.
				Playlist sourcePlaylist = m_currentPlaylist;

				if (sourcePlaylist != null)
				{
					String strPlaylistId = sourcePlaylist.id;
					boolean blnSaveAfterExpanding = false;

					int nFilesRes =	intent.getIntExtra(c_strExtra_FileNamesResourceId, 0);
					int nTitlesRes = intent.getIntExtra(c_strExtra_TrackTitlesResourceId, 0);
					int nDescsRes = intent.getIntExtra(c_strExtra_TrackDescsResourceId, 0);
					int nTypesRes = intent.getIntExtra(c_strExtra_TrackTypesResourceId, 0);

					String strFilename = intent.getStringExtra(c_strExtra_Filename);

					// A null filename also passes this test, so the save flag is read and
					// savePlaylist later reports ERROR_SAVING; only an empty string turns saving
					// off.
					if (!"".equals(strFilename))
						blnSaveAfterExpanding = intent.getBooleanExtra(c_strExtra_SaveAfterExpanding, false);

					// Expand the playlist
					Playlist playlist = null;

					// A cancel that arrived before expansion starts skips the resource reads.
					if (m_blnCancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
						Resources res = getResources();

						if (res != null)
						{
							m_expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
								sourcePlaylist.name);

							if (m_expander != null)
							{
								// The arrays go to expand in this order: files, titles,
								// descriptions, track types.
								String[] filesList = res.getStringArray(nFilesRes);
								String[] titlesList = res.getStringArray(nTitlesRes);
								String[] descrsList = res.getStringArray(nDescsRes);
								String[] tracTypesList = res.getStringArray(nTypesRes);

								// Copies album metadata from the source so the built playlist
								// carries it.
								m_expander.album = sourcePlaylist.album;
								m_expander.genre = sourcePlaylist.genre;
								m_expander.artist = sourcePlaylist.artist;
								m_expander.imageUrl = sourcePlaylist.imageUrl;

								playlist = m_expander.expand(filesList, titlesList, descrsList,
									tracTypesList).build();
							}
						}
					}

					// An expander cancelled during expand or build reports CANCELLED_EXPANDING
					// even if build returned a playlist.
					if (m_expander != null && m_expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					}
					else if (playlist != null)
					{
						// AudioService is told about the source playlist, while the broadcast and
						// any saved file use the expanded one, which broadcastPlaylistExpanded
						// makes current.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(sourcePlaylist);
						broadcastPlaylistExpanded(playlist);

						if (blnSaveAfterExpanding)
							savePlaylist(playlist, strFilename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, strPlaylistId);
					}
				}
				else
				{
					// No current playlist to expand, so no id can go in the broadcast.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (c_strAction_SavePlaylist.equals(strAction))
			{
				setStatus(PlaylistStatus.SAVING);

				String strFilename = intent.getStringExtra(c_strExtra_Filename);

				// Saves the static current playlist, so a save requested before any load, expand
				// or setCurrentPlaylist fails with ERROR_SAVING.
				savePlaylist(m_currentPlaylist, strFilename);
			}
			else if (c_strAction_Cancel.equals(strAction))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	// Try to load the playlist from the specified file,
	// only if it is newer than the specified number of
	// milliseconds in age (any age if that is not positive).
	private Playlist loadPlaylist(String strFilename, long lMaxAgeMillisecs)
	{
		Playlist playlist = null;

		m_loader = new Playlist.PlaylistLoader();

		if (m_loader != null)
		{
			try
			{
				// Time is taken before the read so age is measured from when the request began,
				// not when reading finished.
				long lNow = System.currentTimeMillis();

				m_loader.read(this, strFilename);

				// A cancelled load sets no status here; the caller reports it.
				if (!m_loader.isCancelled() && !m_loader.isFailed())
				{
					// With the one-day default, a timestamp two hours old gives lAge 7,200,000,
					// within 86,400,000, so it is fresh; a timestamp later than lNow gives a
					// negative age and is stale unless the max age is 0 or less.
					long lAge = lNow - m_loader.timestamp;

					boolean blnFresh = lMaxAgeMillisecs <= 0 ||
						(lAge >= 0 && lAge <= lMaxAgeMillisecs);

					if (blnFresh)
					{
						// Only a fresh file becomes a Playlist; a stale one returns null, so the
						// caller broadcasts not-loaded with status STALE.
						playlist = m_loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (m_loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it is caught first to
				// report NOT_FOUND separately.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String strFilename)
	{
		// A null playlist or missing filename fails before any loader is created.
		if (playlist == null || strFilename == null || "".equals(strFilename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(strFilename, null);
		}
		else
		{
			// Set again because the expand path arrives here with status EXPANDED; SAVING also
			// keeps onDestroy from cancelling this loader.
			setStatus(PlaylistStatus.SAVING);
			// Replaces m_loader, so a cancel during the write targets this writer.
			m_loader = new Playlist.PlaylistLoader(playlist);

			if (m_loader != null)
			{
				try
				{
					m_loader.write(this, strFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(strFilename);
				}
				catch (IOException e)
				{
					// Any IOException from the write ends in ERROR_SAVING and an error broadcast.
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(strFilename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		// Memory first for onDestroy on the main thread, then preferences for readStatus in other
		// components.
		m_status = status;
		saveStatusPref(c_strPrefKey_Status, status);
	}

	private void saveStatusPref(String strKey, PlaylistStatus status)
	{
		SharedPreferences pref = getSharedPreferences(c_strPrefName, Context.MODE_PRIVATE);

		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();

			if (editor != null)
			{
				editor.putString(strKey, status.name());
				// commit writes synchronously, so the status is stored before the next step or
				// broadcast.
				editor.commit();
			}
		}
	}

	private void broadcastError(String strFilename, String strPlaylistId)
	{
		Intent intent = new Intent();

		intent.setAction(c_strBroadcast_Error);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell a cancel from a failure, since both arrive under
		// this one action.
		intent.putExtra(c_strExtra_Status, m_status.name());

		if (strFilename != null)
			intent.putExtra(c_strExtra_Filename, strFilename);

		if (strPlaylistId != null)
			intent.putExtra(c_strExtra_PlaylistId, strPlaylistId);

		// m_broadcastManager is set in onCreate, so broadcasts work only after the service is
		// created.
		m_broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String strFilename, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();

			intent.setAction(c_strBroadcast_PlaylistLoaded);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// The current playlist is replaced before sending, so a receiver calling
			// getCurrentPlaylist sees the loaded one.
			m_currentPlaylist = playlist;

			intent.putExtra(c_strExtra_Filename, strFilename);
			intent.putExtra(c_strExtra_PlaylistId, playlist.id);

			m_broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String strFilename)
	{
		Intent intent = new Intent();

		intent.setAction(c_strBroadcast_PlaylistNotLoaded);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status, such as STALE or NOT_FOUND, says why no playlist came back.
		intent.putExtra(c_strExtra_Status, m_status.name());
		intent.putExtra(c_strExtra_Filename, strFilename);

		m_broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();

			intent.setAction(c_strBroadcast_PlaylistExpanded);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Makes the expanded playlist current before the save that may follow in
			// onHandleIntent.
			m_currentPlaylist = playlist;

			intent.putExtra(c_strExtra_PlaylistId, playlist.id);

			m_broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String strFilename)
	{
			Intent intent = new Intent();

			intent.setAction(c_strBroadcast_PlaylistSaved);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Receivers learn only the filename; the saved playlist is the current one.
			intent.putExtra(c_strExtra_Filename, strFilename);

			m_broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread for each start request before the intent is queued, which is how
		// a cancel reaches work already running on the worker thread.
		if (intent != null)
		{
			final String strAction = intent.getAction();

			if (c_strAction_Cancel.equals(strAction))
			{
				m_blnCancelled = true;

				// Marks the loader cancelled, whether it is reading or writing.
				if (m_loader != null)
					m_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (m_expander != null)
					m_expander.cancel();

				// Stopping the service also runs onDestroy, which cancels any loader or expander
				// still pending or running.
				stopSelf();
			}
		}

		// The cancel intent is still queued by super, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
