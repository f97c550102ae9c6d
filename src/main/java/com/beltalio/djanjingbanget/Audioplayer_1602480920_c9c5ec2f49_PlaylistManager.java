/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The last loaded or expanded playlist is kept in the static currentPlaylist, which later EXPAND
 * and SAVE requests read. Each step writes a PlaylistStatus both to a field and to private
 * preferences; readStatus and the isLoading, isSaving and isExpanding checks read those
 * preferences from any component. Each outcome is reported as a local broadcast whose extras use
 * the EXTRA_PREFIX keys. A CANCEL intent is caught in onStartCommand on the main thread and flags
 * the loader, the expander and the cancelled field, so the running request can end as
 * CANCELLED_LOADING or CANCELLED_EXPANDING. LOAD or setCurrentPlaylist has to come before EXPAND
 * or SAVE, or those end with ERROR_EXPANDING or ERROR_SAVING.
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
 * Loads, expands and saves playlists on a worker thread.
 *
 * The current status is stored in the preferences under KEY_STATUS, and
 * results are reported through local broadcasts.
 */
public class Audioplayer_1602480920_c9c5ec2f49_PlaylistManager
        extends IntentService {

    /**
     * Static, so it outlives each service instance (an IntentService stops itself once its queue
     * is empty) and is shared with setCurrentPlaylist and getCurrentPlaylist; a successful LOAD or
     * EXPAND replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced on every load and save, so a cancel from onStartCommand or onDestroy reaches only
     * the most recent loader; volatile because those run on the main thread while the worker
     * assigns it.
     */
    private volatile Playlist.PlaylistLoader fileIo;
    /**
     * Set on each expansion and kept afterwards; read on the main thread by onStartCommand and
     * onDestroy, and on the worker by the cancel checks in onHandleIntent.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Set when a cancel request arrives.
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; every broadcast helper dereferences it, so none of them may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Also the base of ACTION_PREFIX, so every action and broadcast string starts with this name
     * plus a dot.
     */
    private static final String PREFS_NAME =
            "com.beltalio.djanjingbanget.Audioplayer_1602480920_c9c5ec2f49.PlaylistManager";

    /**
     * The stored value is the constant's name(), which readStatus turns back with valueOf, so
     * renaming a PlaylistStatus constant makes earlier stored values unreadable.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * In-memory copy of the last status given to setStatus; broadcastError and the not-loaded
     * broadcast send its name, and onDestroy reads it from the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    private static final String ACTION_PREFIX = PREFS_NAME + '.';
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Extras use a shorter prefix than the actions and broadcasts.
    private static final String EXTRA_PREFIX =
            "com.beltalio.djanjingbanget.PlaylistManager.";

    static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Read with DAY_MILLISECS as the default, so a LOAD intent without this extra rejects copies
     * older than a day, while createLoadIntent stores 0.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Honoured only when EXTRA_FILENAME is not the empty string; see the EXPAND branch of
     * onHandleIntent.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Default max age of a loaded playlist: one day.
    private static final long DAY_MILLISECS = 24 * 60 * 60 * 1000;


    /**
     * Creates the service, naming its worker thread after the class.
     */
    public Audioplayer_1602480920_c9c5ec2f49_PlaylistManager() {
        super(Audioplayer_1602480920_c9c5ec2f49_PlaylistManager.class.getSimpleName());

    }

    /**
     * Every ACTION_ and BROADCAST_ constant begins with this prefix, so a receiver can recognise
     * all of them by it.
     */
    public static String getActionPrefix() {

        return ACTION_PREFIX;
    }

    /**
     * Builds a LOAD intent aimed explicitly at this service; its result arrives as
     * BROADCAST_PLAYLIST_LOADED, the not-loaded broadcast or BROADCAST_ERROR.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1602480920_c9c5ec2f49_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // A max age of zero disables the age check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Load playlist.
     * If maxAgeMillisecs is greater than zero, a copy that is older than
     * that many millisecs is not loaded and the status becomes STALE.
     *
     * @param filename the filename of the playlist
     * @param maxAgeMillisecs max age of the file in millisecs, or zero for no age limit
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillisecs) {
        // A new loader per call; assigning the field before load() lets onStartCommand flag this
        // very loader as cancelled while load() runs on the worker thread.
        fileIo = new Playlist.PlaylistLoader();
        if (fileIo != null) {
            try {
                // The clock is read before load(), so the age is measured from the start of the
                // load rather than from its end.
                final long now = System.currentTimeMillis();
                // A missing file throws FileNotFoundException and becomes NOT_FOUND. If the loader
                // is cancelled, the status stays as the caller left it and null is returned.
                fileIo.load(this, filename);

                // Don't return it if loading was cancelled or failed.
                if (!fileIo.isCancelled() && !fileIo.hasFailed()) {
                    // Example: now = 100000 and timestamp = 40000 give an age of 60000, which is
                    // STALE under a limit of 50000 and used under a limit of 0; a timestamp later
                    // than now gives a negative age, which is rejected whenever a limit is set.
                    long age = (now - fileIo.timestamp);
                    // Only use the copy if there is no age limit
                    // or it is not too old.
                    if ((maxAgeMillisecs <= 0)
                            || ((age >= 0) && (age <= maxAgeMillisecs))) {
                        Playlist playlist = fileIo.createPlaylist(this);
                        // FRESH is stored and AudioService is told before onHandleIntent checks
                        // for a cancel and before currentPlaylist is set.
                        setStatus(PlaylistStatus.FRESH);
                        // Notify the service.
                        AudioService.onPlaylistLoaded(playlist);

                        return playlist;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileIo.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException one: FileNotFoundException is a
                // subclass, and the reverse order would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Reached for stale, missing, failed or cancelled loads; the status set above, or LOADING
        // after a cancel, tells the caller which.
        return null;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it returns whatever putStatus
     * last wrote, from this service or any earlier instance.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(KEY_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored string is not the name of
                // a constant.
                status = PlaylistStatus.valueOf(settings.getString(
                    KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Installs the playlist that EXPAND and SAVE will use; it lives only in this static field, not
     * in the preferences.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Save playlist.
     *
     * @param playlist the playlist to save
     * @param filename the filename to save the playlist to
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        // A null playlist covers a SAVE or EXPAND with no current playlist; the status is set
        // before broadcastError because that method sends the current status.
        if ((playlist == null) || (filename == null)
                || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Wrapping the playlist in a new loader also makes it the fileIo that a cancel would
        // reach.
        fileIo = new Playlist.PlaylistLoader(playlist);
        if (fileIo != null) {
            try {
                // On IOException the stack trace is printed and control falls through to the
                // ERROR_SAVING path below.
                fileIo.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the field and the stored preference always hold
     * the same value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1602480920_c9c5ec2f49_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1602480920_c9c5ec2f49_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the current status name, so callers set the failure status first; a null filename or
     * playlist ID is left out of the extras.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1602480920_c9c5ec2f49_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1602480920_c9c5ec2f49_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audioplayer_1602480920_c9c5ec2f49_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audioplayer_1602480920_c9c5ec2f49_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously on the worker thread, so readStatus in another component sees
     * the new value once setStatus returns.
     */
    private void putStatus(final String key,
                           final PlaylistStatus value) {

        SharedPreferences settings =
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as both loading and saving, so during an expansion isLoading, isSaving and
     * isExpanding all return true.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not flagged while the status is SAVING, so a save that is running is not
        // marked cancelled; loads and pending or running expansions are.
        if (status != PlaylistStatus.SAVING) {
            if (fileIo != null) {
                if (fileIo.isLoading() || fileIo.isSaving()) {
                    fileIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
     * Runs on the worker thread one intent at a time, so requests never overlap; LOAD and SAVE
     * each end with one broadcast, EXPAND with saving sends two, and CANCEL sends none.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        Intent response;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing; createLoadIntent
                // always sets 0.
                final long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                        DAY_MILLISECS);
                if ((filename == null)
                        || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename,
                                                              maxAgeMillisecs);

                // Report a cancelled load as such.
                if (cancelled
                        || ((fileIo != null) && fileIo.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                    // Counted as cancelled even when loadPlaylist returned a playlist, so no
                    // LOADED broadcast follows a cancel.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        response = new Intent();
                        response.setAction(
                            Audioplayer_1602480920_c9c5ec2f49_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored only after the cancel check, so a cancelled load leaves the
                        // previous currentPlaylist in place.
                        currentPlaylist = playlist;

                        // Include the filename and playlist ID in the broadcast.
                        response.putExtra(
                            Audioplayer_1602480920_c9c5ec2f49_PlaylistManager.EXTRA_FILENAME, filename);
                        response.putExtra(
                            Audioplayer_1602480920_c9c5ec2f49_PlaylistManager.EXTRA_PLAYLIST_ID,
                            playlist.id);
                        broadcastManager.sendBroadcast(response);
                    }
                    return;
                }

                // The file wasn't found, was too old or couldn't be loaded.
                response = new Intent();
                // The status extra tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
                response.setAction(
                        Audioplayer_1602480920_c9c5ec2f49_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                response.addCategory(Intent.CATEGORY_DEFAULT);

                // Include status and filename.
                response.putExtra(
                        Audioplayer_1602480920_c9c5ec2f49_PlaylistManager.EXTRA_STATUS,
                        status.name());
                response.putExtra(
                        Audioplayer_1602480920_c9c5ec2f49_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(response);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever currentPlaylist holds at this moment.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                boolean save = false;
                Playlist expandedPlaylist = null;

                // The resource IDs default to 0, which names no resource, so each of the four
                // extras has to name a string array.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                        0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                        0);
                int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename also passes this check, so save can be true; savePlaylist then
                // ends with ERROR_SAVING.
                if (!"".equals(filename)) {
                    save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                }

                // Catches a cancel that arrived before the expansion began; a cancel during
                // addTracks is seen through expander.isCancelled() below.
                if (cancelled) {
                    // Nothing is expanded.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        expander =
                                new Playlist.PlaylistExpander(playlist.id,
                                                      playlist.name);
                        if (expander != null) {
                            // Rebuild the track list from the resource arrays.
                            String[] files = res.getStringArray(filesResId);
                            String[] titles =
                                res.getStringArray(titlesResId);
                            String[] descriptions =
                                res.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                res.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the id, name, creator, info, annotation
                            // and image of the current one, and only its tracks come from the
                            // resource arrays.
                            expander.creator = playlist.creator;
                            expander.info = playlist.info;
                            expander.annotation = playlist.annotation;
                            expander.image = playlist.image;
                            expandedPlaylist =
                                expander.addTracks(files, titles,
                                                              descriptions,
                                                              trackTypes).build();
                        }
                    }
                }

                // Report a cancelled expansion as such.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    // EXPANDED is stored and broadcast before any save, so receivers see the
                    // expansion even if the save then fails.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Notify the service.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        response = new Intent();
                        response.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        response.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces currentPlaylist, so a later SAVE writes
                        // it.
                        currentPlaylist = expandedPlaylist;

                        // Include the playlist ID in the broadcast.
                        response.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(response);
                    }
                    // With save, the status moves on to SAVING and then to SAVED or ERROR_SAVING,
                    // and a second broadcast follows.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    } else {
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist under the given filename; a null playlist or a missing or
                // empty filename gives ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                    currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it waits in the worker queue, so a
     * cancel takes effect during a running request; the intent is still passed on and later
     * reaches the empty CANCEL branch.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Stays true for the rest of this instance, because nothing in this class clears
                // it.
                cancelled = true;
                if (fileIo != null) {
                    fileIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() with no start ID stops the service even if intents are still queued,
                // and onDestroy then flags any active loader or expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
