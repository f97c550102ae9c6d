/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file through
 * Playlist.PlaylistLoader, EXPAND builds its track list from string-array resources with
 * Playlist.PlaylistExpander, and SAVE writes it back to a file. Each step records a PlaylistStatus
 * in a field and in private SharedPreferences, where the static queries read it from any context,
 * and ends with a local broadcast. EXPAND and SAVE act on a static current playlist, so they
 * succeed only after LOAD or setCurrentPlaylist has stored one. CANCEL is handled in
 * onStartCommand on the main thread, flagging the loader and expander the worker is using.
 */
package com.beltalio.djanjingbanget;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1602480916_6da9614050_PlaylistManager extends IntentService {

    /**
     * Replaced by each load and each save; onStartCommand and onDestroy read it from the main
     * thread to cancel whatever the worker is doing, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared in this instance; once true, a later EXPAND
     * ends at once with CANCELLED_EXPANDING, and a later LOAD still runs but is reported as
     * cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus; broadcasts copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives one service instance; LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * A max age of 0 makes loadPlaylist accept the file however old its timestamp is; without the
     * extra, LOAD would apply a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(LOAD, null, context, Audioplayer_1602480916_6da9614050_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return i;
    }

    public Audioplayer_1602480916_6da9614050_PlaylistManager() {
        super("Audioplayer_1602480916_6da9614050_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a running load or save as cancelled unless the current status is SAVING, so a save
        // started by SAVE or after expanding is not cancelled when the service goes away.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null on cancel, failure, a stale file or an I/O error. Every outcome except cancel
     * also leaves a status that the caller may report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist p = null;
        // A new loader per call, stored in the field so a CANCEL arriving during load() reaches
        // this one.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Time is taken before loading, so the age below is measured from the start of the
                // load.
                long currentTime = System.currentTimeMillis();
                this.loader.load(this, filename);

                // A cancelled load returns null without setting a status; onHandleIntent then
                // reports CANCELLED_LOADING.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return p;
                }

                long age = currentTime - this.loader.timestamp;

                // A max age of 0 or less accepts any file. Otherwise the age must fall in 0..max:
                // with the one-day default of 86,400,000 ms, a timestamp 3,600,000 ms old is
                // FRESH, while one 90,000,000 ms old, or one later than currentTime (negative
                // age), is STALE.
                if (maxAgeMillisecs <= 0l || (age >= 0l && age <= maxAgeMillisecs)) {
                    // fresh enough to use
                    p = this.loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(p);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }

            } catch (FileNotFoundException ex) {
                // A missing file gets its own NOT_FOUND status; other I/O errors become
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Reads the status last committed by setStatus from the preferences file, so callers outside
     * the service can query it; UNKNOWN if none was ever written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                Audioplayer_1602480916_6da9614050_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains(PREFERENCE_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Checked here, on the main thread, because onHandleIntent runs queued intents one at
            // a time and would only see CANCEL after the running load or expand had finished; the
            // flags set here are read by that running work.
            if (CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }

                stopSelf();
            }
        }

        // Every intent, CANCEL included, still goes to IntentService, which queues it for
        // onHandleIntent; CANCEL is ignored there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        final Intent i;

        if (LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, files older than one day (24 * 60 * 60 * 1000 = 86,400,000 ms)
            // are treated as stale.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
            // A null or empty filename never reaches the loader; it becomes ERROR_LOADING with a
            // BC_ERROR broadcast, which omits the filename when it is null.
            if (filename == null || filename.equals("")) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist p = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked first, so a cancel wins even if loadPlaylist already
                // produced a playlist, and currentPlaylist is then left unchanged.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (p != null) {
                    if (p != null) {
                        i = new Intent();
                        i.setAction(BC_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before broadcasting so receivers that call getCurrentPlaylist get
                        // this playlist.
                        currentPlaylist = p;

                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, p.id);

                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    // Reached for STALE, NOT_FOUND and ERROR_LOADING; EXTRA_STATUS tells receivers
                    // which.
                    i = new Intent();
                    i.setAction(BC_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, this.status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
            }
        } else if (EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist p = null, expanded = null;
            String id = null;
            // EXPAND works on the playlist left by the last LOAD, EXPAND or setCurrentPlaylist;
            // with none it ends in ERROR_EXPANDING with a BC_ERROR carrying neither filename nor
            // id.
            p = currentPlaylist;
            if (p != null) {
                id = p.id;
                int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs EXTRA_SAVE_AFTER_EXPANDING; an empty filename disables it, while a
                // missing (null) one passes this test and then ends in ERROR_SAVING inside
                // savePlaylist.
                boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel received earlier in this instance stops expansion before any resources
                // are read.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    expanded = null;
                    return;
                } else if (p != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(p.id, p.name);
                        if (this.expander != null) {
                            // The four arrays come from the resource ids in the intent and are
                            // passed together to addTracks.
                            String[] filenames = resources.getStringArray(filenamesResId),
                                    titles = resources.getStringArray(titlesResId),
                                    descriptions = resources.getStringArray(descriptionsResId),
                                    trackTypes = resources.getStringArray(typesResId);
                            // Carry the summary's properties over to the expanded playlist
                            this.expander.description = p.description;
                            this.expander.created = p.created;
                            this.expander.version = p.version;
                            this.expander.modified = p.modified;
                            expanded = this.expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // An expander cancelled while building is reported as CANCELLED_EXPANDING even if
                // build returned a playlist.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expanded);

                    if (expanded != null) {
                        i = new Intent();
                        i.setAction(BC_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = expanded;

                        i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(i);
                    }

                    // Saving runs after the BC_PLAYLIST_EXPANDED broadcast, so receivers get that
                    // first and BC_PLAYLIST_SAVED or BC_ERROR later.
                    if (save) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (SAVE.equals(action)) {
            // SAVE writes whatever playlist is current; with none, or with a null or empty
            // filename, savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist p = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(p, filename);
        } else if (CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * A successful save ends with SAVED and BC_PLAYLIST_SAVED; a missing playlist or filename, or
     * an IOException, falls through to ERROR_SAVING and BC_ERROR.
     */
    private void savePlaylist(Playlist p, String filename) {
        // If filename is null we still need to notify user
        if (p != null && (filename != null && (!("".equals(filename))))) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy and CANCEL can reach the save in progress.
            this.loader = new Playlist.PlaylistLoader(p);

            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the stored preference in step; every status change in this class goes
     * through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(Audioplayer_1602480916_6da9614050_PlaylistManager.PREFERENCE_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(Audioplayer_1602480916_6da9614050_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor;

        if (sharedPreferences != null) {
            editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the worker moves
                // on and a following getStatus call sees it.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i;
        i = new Intent();
        i.setAction(BC_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Always carries the current status name; filename and playlist id are added only when
     * non-null, so receivers must allow for either to be missing.
     */
    private void broadcastError(
            String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BC_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Shared static state: the playlist set here is the one the next EXPAND or SAVE handled by any
     * instance works on.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Returns the same text as ACTION_PREFIX, so outside code can build or match the action and
     * broadcast names.
     */
    public static String getActionPrefix() {
        return "com.beltalio.djanjingbanget.Audioplayer_1602480916_6da9614050.PlaylistManager.";
    }

    private static final String ACTION_PREFIX = "com.beltalio.djanjingbanget.Audioplayer_1602480916_6da9614050.PlaylistManager.";

    public static final String LOAD = (ACTION_PREFIX + "action.LOAD");
    public static final String EXPAND = (ACTION_PREFIX + "action.EXPAND");
    public static final String SAVE = (ACTION_PREFIX + "action.SAVE");
    public static final String CANCEL = (ACTION_PREFIX + "action.CANCEL");

    // Broadcast Receiver intents
    public static final String BC_PLAYLIST_LOADED =
            (ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
    public static final String BC_PLAYLIST_EXPANDED =
            (ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
    public static final String BC_PLAYLIST_SAVED =
            (ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
    public static final String BC_ERROR = (ACTION_PREFIX + "broadcast.ERROR");
    public static final String BC_PLAYLIST_NOT_LOADED =
            (ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");

    // Intent extras
    private static final String EXTRA_PREFIX = "com.beltalio.djanjingbanget.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    // Preferences names
    private static final String PREFS_NAME =
            "com.beltalio.djanjingbanget.Audioplayer_1602480916_6da9614050.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";
}
