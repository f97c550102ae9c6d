/*
 * Runs playlist load, expand and save requests one after another on the IntentService worker
 * thread, and reports each outcome to receivers through LocalBroadcastManager. A LOAD reads a file
 * through a PlaylistLoader, can reject it as stale by age, and on success makes it the static
 * currentPlaylist. An EXPAND builds a new playlist from that current one plus four string-array
 * resources, and can chain a save to a given filename. Every status change is also written to
 * private shared preferences, so other components can poll progress through the static status
 * helpers. A CANCEL is acted on in onStartCommand, on the main thread, by marking the loader or
 * expander that the worker thread is using.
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

public class Audioplayer_1602480922_8c144d51c4_PlaylistManager extends IntentService {

	/**
	 * Holds the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast report
	 * it by name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Hold the loader of the latest load or save and the expander of the latest expand.
	 * onStartCommand and onDestroy mark them cancelled from the main thread while the worker
	 * thread still uses them.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Once a CANCEL sets this, nothing in this class clears it for the life of the service
	 * instance. LOAD and EXPAND both check it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives each service instance and is shared with the static accessors. It is
	 * set by broadcastPlaylistLoaded, broadcastPlaylistExpanded and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1602480922_8c144d51c4_PlaylistManager() {
		super("Audioplayer_1602480922_8c144d51c4_PlaylistManager");
	}

	static final String ACTION_PREFIX = "com.beltalio.djanjingbanget.Audioplayer_1602480922_8c144d51c4.PlaylistManager.";

	static final String PREFERENCES_FILE_NAME = "com.beltalio.djanjingbanget.Audioplayer_1602480922_8c144d51c4.PlaylistManager";
	static final String PREF_STATUS = "STATUS";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String EXTRA_FILENAME = "com.beltalio.djanjingbanget.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.beltalio.djanjingbanget.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.beltalio.djanjingbanget.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.beltalio.djanjingbanget.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.beltalio.djanjingbanget.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.beltalio.djanjingbanget.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.beltalio.djanjingbanget.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String EXTRA_PLAYLIST_ID = "com.beltalio.djanjingbanget.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.beltalio.djanjingbanget.PlaylistManager.extra.STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so the file is accepted however old.
	 * Without this extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602480922_8c144d51c4_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {

		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	/**
	 * Cancellation is done here and not in onHandleIntent. Queued intents run one at a time, so a
	 * CANCEL waiting in the queue could not reach the job in progress. The CANCEL intent is still
	 * passed to super and queued, where onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {

			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra means one day; createLoadIntent always passes 0, which disables the
			// limit.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);

			// Checked after loadPlaylist returns, because a CANCEL can arrive while it blocks. A
			// cancel then wins even over a playlist that did load.
			if (cancelled || playlistFile != null && playlistFile.isCancelled()
					|| playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// broadcastPlaylistLoaded also stores the playlist as currentPlaylist before it sends.
			if (playlist != null) {
				broadcastPlaylistLoaded(playlist, filename);
				return;
			}
			// Something went wrong.
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// Carries the reason loadPlaylist left behind: STALE, NOT_FOUND or ERROR_LOADING.
			i.putExtra(EXTRA_STATUS, status.name());
			i.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(i);
		} else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;
			// A local snapshot of the static field, so the steps below use one playlist even if
			// setCurrentPlaylist replaces it meanwhile.
			Playlist tmpPlaylist = currentPlaylist;
			if (tmpPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = tmpPlaylist.id;
			// Each id defaults to 0 when absent and is resolved below with getStringArray. The
			// four arrays are passed to addTracks together.
			int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off. A null filename keeps the flag, and savePlaylist
			// then answers it with ERROR_SAVING and an error broadcast.
			boolean saveAfterExpanding = "".equals(filename) ? false :
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// A cancel that arrived before any work began stops here, so no expander is built.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, tmpPlaylist.id);
				return;
			} else if (tmpPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					// Kept in the field so that a CANCEL from onStartCommand can reach it while
					// addTracks and build run.
					playlistExpander = new Playlist.PlaylistExpander(tmpPlaylist.id, tmpPlaylist.name);
					if (playlistExpander != null) {
						String[] filesArray = res.getStringArray(resIdFiles);
						String[] titlesArray = res.getStringArray(resIdTitles);
						String[] descriptionsArray = res.getStringArray(resIdDescriptions);
						String[] trackTypesArray = res.getStringArray(resIdTrackTypes);
						// The group fields come from the source playlist, so the expanded playlist
						// keeps the same grouping.
						playlistExpander.groupName = tmpPlaylist.groupName;
						playlistExpander.groupId = tmpPlaylist.groupId;
						playlistExpander.groupType = tmpPlaylist.groupType;
						playlistExpander.groupFlag = tmpPlaylist.groupFlag;
						playlist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
					}
				}
			}

			// A cancel during addTracks or build overrides any playlist that was produced.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService and receivers get the expanded playlist, which also becomes
				// currentPlaylist.
				AudioService.onPlaylistExpanded(playlist);
				// Broadcast that the new playlist has been expanded.
				broadcastPlaylistExpanded(playlist);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			// Save the expanded playlist.
			if (saveAfterExpanding) {
				// Runs only after EXPANDED has been broadcast, so a failed save shows up as a
				// separate ERROR broadcast with status ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current at that moment. If none is set, savePlaylist
			// reports ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	/**
	 * Returns the loaded playlist with status FRESH, or null with status STALE, NOT_FOUND or
	 * ERROR_LOADING. A cancelled load leaves the status at LOADING. The loader goes in the field
	 * first, so a CANCEL can mark it while load blocks.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) {
			return null;
		}

		Playlist playlist = null;

		PlaylistStatus tmpStatus;
		try {
			// Read before the load, so the time the load takes does not add to the file's age.
			long currentTime = System.currentTimeMillis();
			playlistFile.load(this, filename);
			// A cancelled load returns without a new status, so the status stays LOADING.
			if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
				if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			long playlistFileTime = playlistFile.timestamp;
			long age = currentTime - playlistFileTime;
			// Example: with maxAge 86,400,000 (one day) and a file stamped two days ago, age is
			// 172,800,000, which is more than maxAge, so the file is STALE. A timestamp in the
			// future gives a negative age and is also stale. A maxAge of 0 or less skips the
			// check.
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = playlistFile.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService learns of the playlist here, before onHandleIntent sends the LOADED
			// broadcast.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			tmpStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			tmpStatus = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(tmpStatus);

		// Only reached from a catch, so this is always null.
		return playlist;
	}

	private void broadcastPlaylistSaved(String filename) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * currentPlaylist is set before sending, so receivers that call getCurrentPlaylist see the new
	 * playlist.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {

		if (playlist == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		currentPlaylist = playlist;

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {

		if (playlist == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Updated before sending for the same reason as in broadcastPlaylistLoaded.
		currentPlaylist = playlist;

		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status name is always sent; the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The loader is left alone while status is SAVING, so a save in progress is not marked
	 * cancelled. Expanders that are running or pending are cancelled regardless.
	 */
	@Override
	public void onDestroy() {

		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.isLoading() || playlistFile.isSaving())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Keeps the field and the shared preference in step; the preference is the copy that getStatus
	 * reads.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}

	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void saveStatus(String key, PlaylistStatus value) {

		final SharedPreferences prefs =
				getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a getStatus call right after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise it maps the stored name back
	 * to the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		final SharedPreferences prefs =
				context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			return PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return PlaylistStatus.UNKNOWN;
	}

	/**
	 * Like isExpanding and isSavingOrExpanding, this reads the persisted status and not the field,
	 * so it works from any component holding a ContextWrapper.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.LOADING ||
				playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.SAVING ||
				playlistStatus == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
