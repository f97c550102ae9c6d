/*
 * Runs playlist loads, expansions and saves in the background, one request at a time, and reports
 * each outcome through local broadcasts. It also writes a status name to private shared
 * preferences so that other components can poll progress through the static readers. A load reads
 * a file with Playlist.PlaylistLoader, checks its age and, on success, stores the result in the
 * static lastPlaylist. An expansion builds a new playlist from lastPlaylist plus four string-array
 * resources and can then save it, while a save writes lastPlaylist to a file. A cancel is handled
 * in onStartCommand on the main thread, and onHandleIntent checks the flags it sets after each
 * long step.
 */
package com.beltalio.djanjingbanget;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602480918_8be59744aa_PlaylistManager extends IntentService
{
/**
 * The action names choose the branch taken in onHandleIntent. ERROR and the PLAYLIST_* names are
 * the actions of outgoing broadcasts, and the EXTRA_* keys carry request parameters and results.
 * PLAYLIST_MANAGER_PREFS names the preferences file and PREF_STATUS is the key that holds the
 * status name.
 */
private static final String
ACTION_CANCEL = "com.beltalio.djanjingbanget.Audioplayer_1602480918_8be59744aa.PlaylistManager.action.CANCEL",
ACTION_EXPAND = "com.beltalio.djanjingbanget.Audioplayer_1602480918_8be59744aa.PlaylistManager.action.EXPAND",
ACTION_LOAD = "com.beltalio.djanjingbanget.Audioplayer_1602480918_8be59744aa.PlaylistManager.action.LOAD",
ACTION_SAVE = "com.beltalio.djanjingbanget.Audioplayer_1602480918_8be59744aa.PlaylistManager.action.SAVE",
EXTRA_DESCRIPTIONS_RES_ID = "com.beltalio.djanjingbanget.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
EXTRA_FILENAME = "com.beltalio.djanjingbanget.PlaylistManager.extra.FILENAME",
EXTRA_FILES_RES_ID = "com.beltalio.djanjingbanget.PlaylistManager.extra.FILES_RES_ID",
EXTRA_MAX_AGE_MILLISECS = "com.beltalio.djanjingbanget.PlaylistManager.extra.MAX_AGE_MILLISECS",
EXTRA_PLAYLIST_ID = "com.beltalio.djanjingbanget.PlaylistManager.extra.PLAYLIST_ID",
EXTRA_SAVE_AFTER_EXPANDING = "com.beltalio.djanjingbanget.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
EXTRA_STATUS = "com.beltalio.djanjingbanget.PlaylistManager.extra.STATUS",
EXTRA_TITLES_RES_ID = "com.beltalio.djanjingbanget.PlaylistManager.extra.TITLES_RES_ID",
EXTRA_TRACK_TYPES_RES_ID = "com.beltalio.djanjingbanget.PlaylistManager.extra.TRACK_TYPES_RES_ID",
ERROR = "com.beltalio.djanjingbanget.Audioplayer_1602480918_8be59744aa.PlaylistManager.broadcast.ERROR",
PLAYLIST_EXPANDED = "com.beltalio.djanjingbanget.Audioplayer_1602480918_8be59744aa.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
PLAYLIST_LOADED = "com.beltalio.djanjingbanget.Audioplayer_1602480918_8be59744aa.PlaylistManager.broadcast.PLAYLIST_LOADED",
PLAYLIST_NOT_LOADED = "com.beltalio.djanjingbanget.Audioplayer_1602480918_8be59744aa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
PLAYLIST_SAVED = "com.beltalio.djanjingbanget.Audioplayer_1602480918_8be59744aa.PlaylistManager.broadcast.PLAYLIST_SAVED",
PLAYLIST_MANAGER_PREFS = "com.beltalio.djanjingbanget.Audioplayer_1602480918_8be59744aa.PlaylistManager",
PREF_STATUS = "STATUS";

/**
 * Static, so it outlives a single service instance. Expand and save use it as their source, and it
 * changes only after a successful load or expand, or through setLastPlaylist.
 */
private static Playlist lastPlaylist;

private LocalBroadcastManager broadcastManager;
/**
 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
 * hence volatile. Nothing shown resets it, so it stays true until this instance is destroyed.
 */
private volatile boolean cancelled;
/**
 * In-memory copy of the last value passed to updateStatus; broadcastError and the not-loaded
 * broadcast send its name.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
/**
 * The expander and the loader below hold the work in progress, so that onStartCommand and
 * onDestroy can cancel it from the main thread.
 */
private volatile Playlist.PlaylistExpander expander;
private volatile Playlist.PlaylistLoader loader;

/*************  Static methods  *************/

static Intent createLoadIntent(Context context, String filename)
{
// A max age of 0 turns off the staleness check in loadPlaylist. Without this extra, onHandleIntent
// would default to one day.
Intent intent = new Intent(ACTION_LOAD, null, context,
													 Audioplayer_1602480918_8be59744aa_PlaylistManager.class);
intent.putExtra(EXTRA_FILENAME, filename);
intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

return intent;
}

static Playlist getLastPlaylist()
{
return lastPlaylist;
}

static boolean isExpanding(ContextWrapper contextWrapper)
{
return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
}

static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
{
PlaylistStatus status = readStatus(contextWrapper);

return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
}

static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
{
PlaylistStatus status = readStatus(contextWrapper);

return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
}

/**
 * Returns UNKNOWN until updateStatus has stored something. A stored string that names no constant
 * would make valueOf throw IllegalArgumentException.
 */
static PlaylistStatus readStatus(ContextWrapper contextWrapper)
{
PlaylistStatus status = PlaylistStatus.UNKNOWN;
SharedPreferences preferences = contextWrapper.
												getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);

if ((preferences != null) && preferences.contains(PREF_STATUS))
	{
	status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
	}

return status;
}

/*************  Custom methods  *************/

private void broadcastError(String filename, String playlistId)
{
// Sends the current status name and whichever identifiers are known; a null argument is left out
// rather than sent as an extra.
Intent intent = new Intent();

intent.setAction(ERROR);
intent.addCategory(Intent.CATEGORY_DEFAULT);
intent.putExtra(EXTRA_STATUS, status.name());

if (filename != null)
	{
	intent.putExtra(EXTRA_FILENAME, filename);
	}

if (playlistId != null)
	{
	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	}

broadcastManager.sendBroadcast(intent);
}

private void broadcastPlaylistSaved(String filename)
{
Intent intent = new Intent();

intent.setAction(PLAYLIST_SAVED);
intent.addCategory(Intent.CATEGORY_DEFAULT);
intent.putExtra(EXTRA_FILENAME, filename);

broadcastManager.sendBroadcast(intent);
}

public static String getPrefsPrefix()
{
return PLAYLIST_MANAGER_PREFS + ".";
}

private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
{
// Returns a playlist only when the file loads, is not cancelled and is fresh enough. Every other
// outcome returns null and records the reason as ERROR_LOADING, STALE or NOT_FOUND.
Playlist playlist = null;
loader = new Playlist.PlaylistLoader();

if (loader != null)
	{
	try
		{
		// Taken before the read, so the age is measured from the start of the request.
		long currentTime = System.currentTimeMillis();

		loader.load(this, filename);

		//	The loader could have been cancelled during the loading.
		if (loader.isCancelled() || loader.hasFailed())
			{
			// A cancel without a failure leaves the status at LOADING, and onHandleIntent then
			// records CANCELLED_LOADING.
			if (loader.hasFailed())
				{
				updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		else
			{
			// Example: with a max age of 86,400,000 ms, a timestamp 90,000,000 ms older than
			// currentTime gives STALE. A negative age, meaning a timestamp in the future, is also
			// treated as stale.
			long fileAge = (currentTime - loader.timestamp);

			if ((maxAgeMillisecs > 0) &&
					((fileAge < 0) || (fileAge > maxAgeMillisecs)))
				{
				updateStatus(PlaylistStatus.STALE);
				}
			else
				{
				playlist = loader.createPlaylist(this);

				updateStatus(PlaylistStatus.FRESH);
				// AudioService is notified before onHandleIntent sends PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
				}
			}
		}
	catch (FileNotFoundException fnfe)
		{
		updateStatus(PlaylistStatus.NOT_FOUND);
		}
	catch (IOException e)
		{
		e.printStackTrace();

		updateStatus(PlaylistStatus.ERROR_LOADING);
		}
	}

return playlist;
}

static void setLastPlaylist(Playlist playlist)
{
lastPlaylist = playlist;
}

private void saveStatus(String name, PlaylistStatus status)
{
SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);

if (preferences != null)
	{
	SharedPreferences.Editor editor = preferences.edit();

	if (editor != null)
		{
		editor.putString(name, status.name());
		// commit() writes synchronously, so readStatus sees the new value as soon as this returns.
		editor.commit();
		}
	}
}

private void savePlaylist(Playlist playlist, String filename)
{
// On success it broadcasts PLAYLIST_SAVED and returns early. A null playlist, a null or empty
// filename, or an IOException all fall through to ERROR_SAVING and an ERROR broadcast.
if ((playlist != null) && (filename != null) && (!"".equals(filename)))
	{
	updateStatus(PlaylistStatus.SAVING);

	loader = new Playlist.PlaylistLoader(playlist);

	if (loader != null)
		{
		try
			{
			loader.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);

			broadcastPlaylistSaved(filename);

			return;
			}
		catch (IOException ioe)
			{
			ioe.printStackTrace();
			}
		}
	else
		{
		return;
		}
	}

updateStatus(PlaylistStatus.ERROR_SAVING);
broadcastError(filename, null);
}

private void updateStatus(PlaylistStatus status)
{
// Keeps the field and the stored preference in step; assigning status directly would make
// readStatus and the broadcasts disagree.
this.status = status;
saveStatus(PREF_STATUS, status);
}

/*************  Overridden methods  *************/

public Audioplayer_1602480918_8be59744aa_PlaylistManager()
{
// The name is used for the IntentService worker thread.
super("Audioplayer_1602480918_8be59744aa_PlaylistManager");
}

public void onCreate()
{
super.onCreate();

broadcastManager = LocalBroadcastManager.getInstance(this);
}

public void onDestroy()
{
//	If we are loading the file we may need to cancel it.
if (status != PlaylistStatus.SAVING)
	{
	// A load still in progress is marked cancelled, unless the status is SAVING.
	if (loader != null)
		{
		if (loader.isLoading() || loader.isSaving())
			{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
	}

// A running or pending expansion is cancelled whatever the status.
if (expander != null)
	{
	if (expander.isRunning() || expander.isPending())
		{
		expander.cancel();
		}
	}

super.onDestroy();
}

protected void onHandleIntent(Intent intent)
{
// Runs on the IntentService worker thread, one intent at a time in arrival order. A load, an
// expand and a save queued in turn therefore each see the lastPlaylist left by the one before.
if (intent != null)
	{
	String action = intent.getAction();

	if (ACTION_LOAD.equals(action))
		{
		// Written first, so isLoadingOrExpanding reports true while the file is read.
		updateStatus(PlaylistStatus.LOADING);

		String filename = intent.getStringExtra(EXTRA_FILENAME);
		long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
												DateUtils.DAY_IN_MILLIS);

		if ((filename != null) && !"".equals(filename))
			{
			Playlist playlist = loadPlaylist(filename, maxAge);

			// Cancellation through the flag, the loader or a leftover expander wins over the
			// result. A playlist read just before a cancel is discarded, and lastPlaylist keeps
			// its old value.
			if (!cancelled && (loader == null || !loader.isCancelled()) &&
					(expander == null || !expander.isCancelled()))
				{
				if (playlist != null)
					{
					//	Send a broadcast with the playlist information.
					Intent output = new Intent();

					output.setAction(PLAYLIST_LOADED);
					output.addCategory(Intent.CATEGORY_DEFAULT);
					lastPlaylist = playlist;
					output.putExtra(EXTRA_FILENAME, filename);
					output.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(output);
					}
				else
					{
					//	Send a broadcast to notify that the file was not loaded.
					Intent output = new Intent();

					output.setAction(PLAYLIST_NOT_LOADED);
					output.addCategory(Intent.CATEGORY_DEFAULT);
					// Here status holds the reason the load returned null, such as STALE or
					// NOT_FOUND.
					output.putExtra(EXTRA_STATUS, status.name());
					output.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(output);
					}
				}
			else
				{
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);

				return;
				}
			}
		else
			{
			updateStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);

			return;
			}
		}
	else if (ACTION_EXPAND.equals(action))
		{
		updateStatus(PlaylistStatus.EXPANDING);

		Playlist playlist;
		// A local copy, so a later setLastPlaylist does not change the source during this
		// expansion.
		Playlist sourcePlaylist = lastPlaylist;

		if (sourcePlaylist != null)
			{
			String id = sourcePlaylist.id;
			// The ids default to 0, so callers must supply all four arrays for getStringArray to
			// find them.
			int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag. An empty filename turns it off here, and a null one is
			// rejected later by savePlaylist with ERROR_SAVING.
			boolean save = (!"".equals(filename)) &&
											intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
																							false);
			if (cancelled)
				{
				playlist = null;

				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);

				return;
				}
			else if (sourcePlaylist == null)
				{
				playlist = null;
				}
			else
				{
				Resources resources = getResources();

				if (resources == null)
					{
					playlist = null;
					}
				else
					{
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
																									 sourcePlaylist.name);

					if (expander == null)
						{
						playlist = null;
						}
					else
						{
						String[] filenames = resources.getStringArray(filesResourceId);
						String[] titles = resources.getStringArray(titlesResourceId);
						String[] descriptions = resources.getStringArray(descResourceId);
						String[] trackTypes = resources.getStringArray(typesResourceId);

						// The constructor keeps the source's id and name; these copies also carry
						// over its flags, options, extras and settings.
						expander.flags = sourcePlaylist.flags;
						expander.options = sourcePlaylist.options;
						expander.extras = sourcePlaylist.extras;
						expander.settings = sourcePlaylist.settings;

						playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}

			//	The expander could have been cancelled during the expansion.
			if (expander != null && expander.isCancelled())
				{
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);

				return;
				}

			if (playlist != null)
				{
				updateStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(playlist);

				//	Send a broadcast with the expanded playlist information.
				Intent output = new Intent();

				output.setAction(PLAYLIST_EXPANDED);
				output.addCategory(Intent.CATEGORY_DEFAULT);
				lastPlaylist = playlist;
				output.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

				broadcastManager.sendBroadcast(output);

				// The save runs after the EXPANDED broadcast, so receivers learn of the playlist
				// before it is on disk and then receive PLAYLIST_SAVED or ERROR.
				if (save)
					{
					savePlaylist(playlist, filename);
					}
				}
			else
				{
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
				}
			}
		else
			{
			updateStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			}
		}
	else if (ACTION_SAVE.equals(action))
		{
		// When the filename is invalid, savePlaylist skips its own SAVING step and goes straight
		// to ERROR_SAVING.
		updateStatus(PlaylistStatus.SAVING);

		savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
	else if (ACTION_CANCEL.equals(action))
		{
		}
	}
}

public int onStartCommand(Intent intent, int flags, int startId)
{
// Runs on the main thread before the intent is queued, so a cancel takes effect while the worker
// thread is still busy. The cancel intent is still passed to super and queued, and onHandleIntent
// ignores it.
if (intent != null)
	{
	String action = intent.getAction();

	if (ACTION_CANCEL.equals(action))
		{
		cancelled = true;

		if (loader != null)
			{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

		if (expander != null)
			{
			expander.cancel();
			}

		// Stopping the service leads to onDestroy, which checks the loader and expander again.
		stopSelf();
		}
	}

return super.onStartCommand(intent, flags, startId);
}
}
