/*
 * Runs playlist loading, expanding and saving as a queued background service, and reports each
 * outcome through local broadcasts. A request names its job by an action string built on
 * getActionPrefix(), and onHandleIntent works through the jobs one at a time on the worker thread.
 * A cancel request is caught earlier, in onStartCommand on the main thread, where it flags the
 * running loader or expander. The playlist being worked on lives in a static field shared by the
 * whole process, so an expand or save acts on whatever the last load or expand left there. Each
 * status change is kept both in a field, which the broadcasts copy, and in shared preferences,
 * which the static status queries read without needing the service instance.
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

public class Audioplayer_1602480918_6e12552544_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and caller in the process. A successful load or expand writes it,
     * and the EXPAND and SAVE jobs read it, so both act on the most recent result. It is null
     * until a playlist has been set.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Loader and expander of the job in progress. They are volatile because onStartCommand and
     * onDestroy cancel them on the main thread while onHandleIntent uses them on the worker
     * thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Last status set by this instance; the broadcasts send its name as the STATUS extra.
     */
    private volatile PlaylistStatus status;
    /**
     * Set by a CANCEL request; the LOAD and EXPAND jobs check it to report a cancelled result.
     */
    private volatile boolean cancelled;

    /**
     * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
     * broadcast.ERROR, so senders and receivers must build names the same way.
     */
    public static String getActionPrefix() {
        return "com.beltalio.djanjingbanget.Audioplayer_1602480918_6e12552544.PlaylistManager.";
    }

    public Audioplayer_1602480918_6e12552544_PlaylistManager() {
        super("Audioplayer_1602480918_6e12552544_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp, whereas an intent
     * without this extra is held to one day.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent i = new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_1602480918_6e12552544_PlaylistManager.class);
        i.putExtra("com.beltalio.djanjingbanget.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.beltalio.djanjingbanget.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * These queries read the persisted status rather than an instance field, so any component with
     * a context can ask. EXPANDING counts as both loading and saving.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored yet. The stored text goes to valueOf, so
     * it must be a PlaylistStatus constant name, which is how setStatus writes it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.beltalio.djanjingbanget.Audioplayer_1602480918_6e12552544.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch sets its opening status first, so readStatus reports the job as running
        // while it works.
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.beltalio.djanjingbanget.PlaylistManager.extra.FILENAME");
                long maxAgeMs = intent.getLongExtra("com.beltalio.djanjingbanget.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A missing or empty filename ends the job before any loader is made; when the
                // name was null the error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMs);
                // Cancellation is checked after the load returns, so a cancel that arrives
                // mid-load is reported even if a playlist came back. In that case loadPlaylist has
                // already set FRESH and notified AudioService, and the status is then overwritten
                // with CANCELLED_LOADING.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // The status sent here is whatever loadPlaylist left (STALE, NOT_FOUND or
                    // ERROR_LOADING).
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared current playlist, so a LOAD or EXPAND must have
                // stored one first; otherwise the job ends with ERROR_EXPANDING.
                Playlist playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlistToExpand.id;
                int playlistFilesResId = intent.getIntExtra("com.beltalio.djanjingbanget.PlaylistManager.extra.FILES_RES_ID", 0);
                int playlistTitlesResId = intent.getIntExtra("com.beltalio.djanjingbanget.PlaylistManager.extra.TITLES_RES_ID", 0);
                int playlistDescriptionsResId = intent.getIntExtra("com.beltalio.djanjingbanget.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.beltalio.djanjingbanget.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String outputFileName = intent.getStringExtra("com.beltalio.djanjingbanget.PlaylistManager.extra.FILENAME");
                // Saving needs the flag set and a filename that is not empty. A null filename
                // still passes the first test: with FILENAME absent and the flag true this gives
                // true, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpand = !"".equals(outputFileName) && intent.getBooleanExtra("com.beltalio.djanjingbanget.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist newPlaylist;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    newPlaylist = null;
                    return;
                } else if (playlistToExpand == null) {
                    newPlaylist = null;
                } else {
                    Resources resources = getResources();
                    if (resources == null) {
                        newPlaylist = null;
                    } else {
                        // The new playlist keeps the old one's id and name. The lines below copy
                        // its position, repeat, shuffle and order, so playback settings carry
                        // across the expansion.
                        this.builder = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                        if (this.builder != null) {
                            // Each id names a string array resource. An absent extra gives 0,
                            // which is not a valid resource id, so getStringArray throws
                            // Resources.NotFoundException.
                            String[] files = resources.getStringArray(playlistFilesResId);
                            String[] titles = resources.getStringArray(playlistTitlesResId);
                            String[] descriptions = resources.getStringArray(playlistDescriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.builder.currentIndex = playlistToExpand.currentIndex;
                            this.builder.repeat = playlistToExpand.repeat;
                            this.builder.shuffle = playlistToExpand.shuffle;
                            this.builder.order = playlistToExpand.order;
                            newPlaylist = this.builder.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            newPlaylist = null;
                        }
                    }
                }
                // The expander may have been cancelled from onStartCommand while addTracks ran.
                // That is reported as CANCELLED_EXPANDING even if build() returned a playlist.
                if (this.builder != null && this.builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (newPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.EXPANDED);
                // This runs before setCurrentPlaylist and receives the expanded playlist.
                AudioService.onPlaylistExpanded(newPlaylist);
                if (newPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    // The shared playlist is replaced before the broadcast goes out, so a receiver
                    // that calls getCurrentPlaylist sees the expanded one.
                    setCurrentPlaylist(newPlaylist);
                    broadcastIntent.putExtra("com.beltalio.djanjingbanget.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                }
                // A follow-up save runs in the same job and moves the status on to SAVED or
                // ERROR_SAVING, so EXPANDED need not be the last stored status.
                if (saveAfterExpand) {
                    savePlaylist(newPlaylist, outputFileName);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is currently shared; with no current playlist, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlistToSave = getCurrentPlaylist();
                String outputFileName = intent.getStringExtra("com.beltalio.djanjingbanget.PlaylistManager.extra.FILENAME");
                savePlaylist(playlistToSave, outputFileName);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the playlist only when the loader finished without cancelling or failing and the
     * file is young enough. The outcome is left in the status as FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING. If the loader was cancelled without failing, the status stays LOADING and
     * null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the job.
                // Example: with maxAgeMs of one day and a loader timestamp two hours old, age is
                // 7,200,000 ms and the playlist is FRESH; at 25 hours it is STALE. A timestamp
                // later than now gives a negative age, which is STALE unless maxAgeMs is 0 or
                // less.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = now - this.loader.timestamp;
                    if (maxAgeMs <= 0 || (age >= 0 && age <= maxAgeMs)) {
                        playlist = this.loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Checks the input before touching the loader: a null playlist or a null or empty name gives
     * ERROR_SAVING and an error broadcast. Otherwise a new loader wraps the playlist and replaces
     * this.loader, and a successful write is reported as SAVED with a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String outputFileName) {
        if (playlist == null || outputFileName == null || "".equals(outputFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputFileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, outputFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(outputFileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(outputFileName, null);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this broadcaster, and the service lifecycle runs onCreate
        // before any intent is handled.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the request arrives, ahead of any queued job, so it
        // can reach the job running now. The CANCEL intent itself is still queued by the super
        // call and then ignored by onHandleIntent. stopSelf asks the service to stop, which leads
        // to onDestroy.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.builder != null) {
                this.builder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is loading or saving is marked cancelled, except while the status is
        // SAVING, so a save under way is left to finish its write. The expander is cancelled only
        // if it is running or pending.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isLoading() && !this.loader.isSaving()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (!(this.builder == null || (!this.builder.isRunning() && !this.builder.isPending()))) {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Does nothing for a null playlist. Otherwise it makes the playlist the shared current one
     * before sending, and the broadcast carries both the filename and the playlist id.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra("com.beltalio.djanjingbanget.PlaylistManager.extra.FILENAME", filename);
            broadcastIntent.putExtra("com.beltalio.djanjingbanget.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Carries the status name so receivers can tell a stale file from a missing or unreadable one.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.beltalio.djanjingbanget.PlaylistManager.extra.STATUS", this.status.name());
        broadcastIntent.putExtra("com.beltalio.djanjingbanget.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.beltalio.djanjingbanget.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Filename and playlist id are added only when not null, so receivers must treat both extras
     * as optional. The STATUS extra names the failure or cancel state set just before the call.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.beltalio.djanjingbanget.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.beltalio.djanjingbanget.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.beltalio.djanjingbanget.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Keeps the field and the stored copy in step; every status change in the service goes through
     * here.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    /**
     * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
     * value.
     */
    private void saveStatus(String preferenceKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.beltalio.djanjingbanget.Audioplayer_1602480918_6e12552544.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(preferenceKey, status.name());
                edit.commit();
            }
        }
    }
}
