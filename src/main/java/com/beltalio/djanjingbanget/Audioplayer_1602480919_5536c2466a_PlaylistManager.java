/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reports each outcome as
 * a local broadcast, and stores a status in shared preferences so other components can query it
 * through readStatus. onHandleIntent dispatches on the action. A load goes through loadPlaylist.
 * An expand builds a new playlist from four string-array resources plus the metadata of the static
 * playlist. A save writes the static playlist. Cancel intents are acted on in onStartCommand,
 * before the intent is queued, by setting flags that the worker checks after each load or expand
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

public class Audioplayer_1602480919_5536c2466a_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.beltalio.djanjingbanget.Audioplayer_1602480919_5536c2466a.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.beltalio.djanjingbanget.Audioplayer_1602480919_5536c2466a.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.beltalio.djanjingbanget.Audioplayer_1602480919_5536c2466a.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.beltalio.djanjingbanget.Audioplayer_1602480919_5536c2466a.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.beltalio.djanjingbanget.Audioplayer_1602480919_5536c2466a.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.beltalio.djanjingbanget.Audioplayer_1602480919_5536c2466a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.beltalio.djanjingbanget.Audioplayer_1602480919_5536c2466a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.beltalio.djanjingbanget.Audioplayer_1602480919_5536c2466a.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.beltalio.djanjingbanget.Audioplayer_1602480919_5536c2466a.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.beltalio.djanjingbanget.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.beltalio.djanjingbanget.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.beltalio.djanjingbanget.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.beltalio.djanjingbanget.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.beltalio.djanjingbanget.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.beltalio.djanjingbanget.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.beltalio.djanjingbanget.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.beltalio.djanjingbanget.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.beltalio.djanjingbanget.PlaylistManager.extra.STATUS";
	public static final String PREFS_NAME = "com.beltalio.djanjingbanget.Audioplayer_1602480919_5536c2466a.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	/**
	 * Current playlist, shared across the process. It is replaced by setPlaylist and by the loaded
	 * and expanded broadcasts, and read by the expand and save actions.
	 */
	private static Playlist playlist;
	/**
	 * Volatile because onStartCommand and onDestroy change its state on the main thread while the
	 * worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value written to preferences; error and not-loaded broadcasts send its name
	 * as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel action. Once set, every later load or expand handled by this instance
	 * reports cancellation.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1602480919_5536c2466a_PlaylistManager() {
		super("Audioplayer_1602480919_5536c2466a_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the age check, unlike the one-day default used when
	 * the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602480919_5536c2466a_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and its timestamp is
	 * within the max age. Otherwise it returns null after setting STALE, NOT_FOUND or
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis) {
		Playlist result = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				long startedAt = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				// For a cancelled load no status is set here; it stays LOADING until
				// onHandleIntent checks for cancellation.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: started at 100000 with a timestamp of 40000 gives an age of 60000,
					// which is accepted under a one-day limit. A timestamp later than startedAt
					// gives a negative age, which counts as stale unless the limit is 0 or less.
					long age = startedAt - playlistLoader.timestamp;
					if (maxPlaylistAgeMillis <= 0L || (age >= 0L && age <= maxPlaylistAgeMillis)) {

						result = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The service receives the playlist here; the static field is only
						// replaced later, in broadcastPlaylistLoaded.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}


	/**
	 * Yields UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the stored
	 * text names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Every ACTION_ and BROADCAST_ constant begins with this string, followed by "action." or
	 * "broadcast.".
	 */
	public static String getActionPrefix() {
		return "com.beltalio.djanjingbanget.Audioplayer_1602480919_5536c2466a.PlaylistManager.";
	}

	static void setPlaylist(Playlist playlist) {
		Audioplayer_1602480919_5536c2466a_PlaylistManager.playlist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and goes straight to
	 * ERROR_SAVING with an error broadcast. A successful write sets SAVED, then broadcasts the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (playlist == null || filename == null || "".equals(filename)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader == null) {
				return;
			}
			try {
				this.playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Writes both the field and the preferences, so readStatus in other components sees the same
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String preferenceName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(preferenceName, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getPlaylist() {
		return playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so none can run before onCreate.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Otherwise a loading or saving loader is cancelled
		// by setting its state directly, and a running or pending expander is cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistLoader != null && (this.playlistLoader.isLoading() || this.playlistLoader.isSaving())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			String filename;
			if (ACTION_LOAD.equals(action)) {
				// Stored before the filename is checked, so isLoadingOrExpanding reports true
				// during the whole load.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillis);
					// Checked after loadPlaylist returns, so a cancellation during loading
					// discards even a successfully loaded playlist and sends CANCELLED_LOADING as
					// an error broadcast.
					if (cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
							(this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// Carries the status that loadPlaylist set (STALE, NOT_FOUND or
						// ERROR_LOADING), so receivers can tell why nothing was loaded.
						broadcastPlaylistNotLoaded(filename);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
				// With no static playlist the expand fails at once with ERROR_EXPANDING and a null
				// playlist id.
				Playlist sourcePlaylist = Audioplayer_1602480919_5536c2466a_PlaylistManager.playlist;
				String playlistId = null;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					// A missing resource extra defaults to 0, and getStringArray throws
					// Resources.NotFoundException for id 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean savingAfterExpanding = (!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;

					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (this.playlistExpander != null) {
								String[] sources = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.playlistExpander.description = sourcePlaylist.description;
								this.playlistExpander.artworkUrl = sourcePlaylist.artworkUrl;
								this.playlistExpander.author = sourcePlaylist.author;
								this.playlistExpander.genre = sourcePlaylist.genre;
								// The new playlist keeps the source's id and name and takes its
								// tracks from the four parallel resource arrays.
								expanded = this.playlistExpander.addTracks(sources, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives while addTracks runs is caught here, so a built result
					// is discarded.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;

					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The service is given the expanded playlist, which is also broadcast and
						// becomes the static playlist.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							broadcastPlaylistExpanded(expanded);
						}
						if (savingAfterExpanding) {
							// The status then moves from EXPANDED to SAVING and ends as SAVED or
							// ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set again inside savePlaylist. The static playlist is what gets saved,
				// and null yields ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing here. All cancelling is done in onStartCommand().
			}
		}
	}

	/**
	 * Replaces the static playlist only when there is a playlist to announce.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist loadedPlaylist) {
		if (loadedPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			playlist = loadedPlaylist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		playlist = expandedPlaylist;
		intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		this.broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
