/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through local broadcasts and records a PlaylistStatus in private shared
 * preferences, so other components can poll it through readStatus and the static is… helpers. A
 * load reads a file into the static current playlist. An expand builds a fuller playlist from the
 * current one out of four string-array resources and can then save it, and a save writes the
 * current playlist to a file. Cancel requests are caught in onStartCommand on the main thread,
 * which flags the volatile loader, expander and cancelled fields that the worker checks after each
 * step.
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

public class Audioplayer_1602480922_993697f396_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;
	/**
	 * These volatile fields are written on the worker thread in onHandleIntent and read or flagged
	 * on the main thread in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance. Loads and expands set it, and expand and
	 * save read it, so expand and save depend on an earlier successful load or expand.
	 */
	private static Playlist currentPlaylist;

	public static String getActionPrefix() {
		return "com.beltalio.djanjingbanget.Audioplayer_1602480922_993697f396.PlaylistManager.";
	}

	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.beltalio.djanjingbanget.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.beltalio.djanjingbanget.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.beltalio.djanjingbanget.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.beltalio.djanjingbanget.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.beltalio.djanjingbanget.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_STATUS = "com.beltalio.djanjingbanget.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.beltalio.djanjingbanget.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.beltalio.djanjingbanget.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.beltalio.djanjingbanget.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String SETTINGS_PREFS_NAME = "com.beltalio.djanjingbanget.Audioplayer_1602480922_993697f396.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public Audioplayer_1602480922_993697f396_PlaylistManager() {
		super("Audioplayer_1602480922_993697f396_PlaylistManager");
		// Only the in-memory status starts as UNKNOWN; preferences keep the last persisted value
		// until the first updateStatus call.
		status = PlaylistStatus.UNKNOWN;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1602480922_993697f396_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a file of any age, whereas an intent without
		// this extra gets a default of one day.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns UNKNOWN when nothing has been persisted yet. A stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if(settings.contains(PREF_STATUS)) {
				String statusName = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * Keeps the in-memory and persisted status in step. broadcastError copies the in-memory field,
	 * so callers update the status before broadcasting an error.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus(PREF_STATUS, newStatus);
	}

	private void persistStatus(String prefName, PlaylistStatus newStatus) {
		SharedPreferences settings = this.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString(prefName, newStatus.name());
				// commit writes synchronously, so readStatus called from another component sees
				// the new value once this returns.
				settingsEditor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * The current status always goes into EXTRA_STATUS, while a null filename or playlist id is
	 * left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onCreate runs before any queued intent reaches onHandleIntent, and
		// every broadcast helper uses this manager.
		broadcastManager = LocalBroadcastManager.getInstance(Audioplayer_1602480922_993697f396_PlaylistManager.this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so the file write can run to its end, but loading
		// and expanding are stopped when the service goes away.
		if (status != PlaylistStatus.SAVING) {
			cancelLoading();
		}
		cancelExpanding();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is still busy. The same intent is then queued anyway and reaches
		// onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void cancelLoading() {
		// The loader is marked only while it is loading or saving; a finished loader keeps its
		// state.
		if (loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
	}

	private void cancelExpanding() {
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				// load playlist file and create playlist object from filename
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no max-age extra, a playlist older than one day is treated as stale.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any cancel signal outranks the result, so cancellation is reported even when
					// a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent j = new Intent();
						j.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						j.addCategory(Intent.CATEGORY_DEFAULT);
						j.putExtra(EXTRA_STATUS, status.name());
						j.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(j);
					} else if (playlist != null) {
						Intent j = new Intent();
						j.setAction(BROADCAST_PLAYLIST_LOADED);
						j.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast, so receivers that call
						// getCurrentPlaylist see the new one.
						setCurrentPlaylist(playlist);
						j.putExtra(EXTRA_FILENAME, filename);
						j.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(j);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				boolean saveAfterExpanding = false;
				// load resource files, then call expander
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				// A local snapshot, so a load or expand that replaces the static field cannot
				// change which playlist this expansion uses.
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else {
					playlistId = unexpandedPlaylist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off here. A null filename passes this check,
					// but savePlaylist then rejects it and reports ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
				}
				Playlist expandedPlaylist = null;
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				} else if (unexpandedPlaylist != null) {
					// expand playlist
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = unexpandedPlaylist.description;
							expander.artwork = unexpandedPlaylist.artwork;
							expander.category = unexpandedPlaylist.category;
							expander.metadata = unexpandedPlaylist.metadata;
							// The four arrays come from the resource ids in the intent and are
							// passed together to addTracks. Description, artwork, category and
							// metadata are copied over from the unexpanded playlist.
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is checked before the result, so a build that the expander
				// cancelled is reported as cancelled rather than as expanded or failed.
				if (expander != null && expander.isCancelled()) {
					// cancelled
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, before currentPlaylist is
					// replaced below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent j = new Intent();
						j.setAction(BROADCAST_PLAYLIST_EXPANDED);
						j.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced after AudioService has been told about
						// it and before the broadcast goes out.
						setCurrentPlaylist(expandedPlaylist);
						j.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(j);
					}
					// if requested, re-save playlist file with expanded playlist
					if (saveAfterExpanding) {
						// Saving moves the status on from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING, and it sends its own broadcast.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// A missing filename or a null current playlist ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and falls through to the error
	 * tail. An IOException reaches it as well after its trace is printed. Only a successful save
	 * returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// write the playlist to the file
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// The loader goes into the field before load runs, so a cancel arriving meanwhile can mark
		// it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from the moment of the request, taken before the file is read.
				long loadAttemptTimeMillis = System.currentTimeMillis();
				loader.load(Audioplayer_1602480922_993697f396_PlaylistManager.this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long playlistAgeMillis = loadAttemptTimeMillis - loader.timestamp;
					// Example: a max age of 86,400,000 ms and a timestamp two hours earlier give
					// an age of 7,200,000 ms, so the playlist is FRESH. A timestamp later than the
					// request gives a negative age, so it is STALE. A max age of 0 accepts any
					// age.
					if (maxAgeMillis <= 0 || (playlistAgeMillis >= 0 && playlistAgeMillis <= maxAgeMillis)) {
						playlist = loader.createPlaylist(Audioplayer_1602480922_993697f396_PlaylistManager.this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						updateStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1602480922_993697f396_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * These helpers read the persisted status rather than the instance field, so they work from
	 * any component even when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		PlaylistStatus currentStatus = readStatus(context);
		if (currentStatus == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean loadingOrExpanding = false;
		PlaylistStatus currentStatus = readStatus(context);
		if (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING) {
			loadingOrExpanding = true;
		}
		return loadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean savingOrExpanding = false;
		PlaylistStatus currentStatus = readStatus(context);
		if (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING) {
			savingOrExpanding = true;
		}
		return savingOrExpanding;
	}
}
