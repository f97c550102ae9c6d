/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time. Each step's status is written both to a field and to private
 * SharedPreferences, so other components can query it through the static status helpers even after
 * the service has stopped. Results go out as local broadcasts. Expand and save both work on the
 * static currentPlaylist, so a successful load or a setCurrentPlaylist call must come first. A
 * cancel intent is caught in onStartCommand on the main thread and reaches the running work
 * through the volatile loader, expander and cancelled fields.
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

public class Audioplayer_1602480921_c7b96a35b8_PlaylistManager extends IntentService
{
  /**
   * Serves as the SharedPreferences file name and, with a trailing dot, as the value of getPrefix.
   */
  private static final String PREFS_NAME = "com.beltalio.djanjingbanget.Audioplayer_1602480921_c7b96a35b8.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";
   static final String ACTION_EXPAND = "com.beltalio.djanjingbanget.Audioplayer_1602480921_c7b96a35b8.PlaylistManager.action.EXPAND";
   static final String ACTION_LOAD = "com.beltalio.djanjingbanget.Audioplayer_1602480921_c7b96a35b8.PlaylistManager.action.LOAD";
   static final String ACTION_SAVE = "com.beltalio.djanjingbanget.Audioplayer_1602480921_c7b96a35b8.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.beltalio.djanjingbanget.Audioplayer_1602480921_c7b96a35b8.PlaylistManager.action.CANCEL";
   static final String BROADCAST_PLAYLIST_LOADED = "com.beltalio.djanjingbanget.Audioplayer_1602480921_c7b96a35b8.PlaylistManager.broadcast.PLAYLIST_LOADED";
   static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.beltalio.djanjingbanget.Audioplayer_1602480921_c7b96a35b8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   static final String BROADCAST_PLAYLIST_SAVED = "com.beltalio.djanjingbanget.Audioplayer_1602480921_c7b96a35b8.PlaylistManager.broadcast.PLAYLIST_SAVED";
   static final String BROADCAST_PLAYLIST_EXPANDED = "com.beltalio.djanjingbanget.Audioplayer_1602480921_c7b96a35b8.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   static final String BROADCAST_ERROR = "com.beltalio.djanjingbanget.Audioplayer_1602480921_c7b96a35b8.PlaylistManager.broadcast.ERROR";
   static final String EXTRA_FILENAME = "com.beltalio.djanjingbanget.PlaylistManager.extra.FILENAME";
   static final String EXTRA_MAX_AGE_MILLISECS = "com.beltalio.djanjingbanget.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_FILES_RES_ID = "com.beltalio.djanjingbanget.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = "com.beltalio.djanjingbanget.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.beltalio.djanjingbanget.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = "com.beltalio.djanjingbanget.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.beltalio.djanjingbanget.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   static final String EXTRA_PLAYLIST_ID = "com.beltalio.djanjingbanget.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_STATUS = "com.beltalio.djanjingbanget.PlaylistManager.extra.STATUS";

  /**
   * Static, so it outlives this service instance. Successful loads, successful expansions and
   * setCurrentPlaylist write it; expand and save read it.
   */
  private static Playlist currentPlaylist;

  /**
   * These fields are volatile because onStartCommand and onDestroy read and change them on the
   * main thread while onHandleIntent runs on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Only a cancel intent sets this, and nothing clears it, so it stays true for the rest of this
   * instance's life.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status;

  private LocalBroadcastManager broadcastManager;

  /**
   * A max age of 0 makes loadPlaylist accept a file of any age. Without the extra, onHandleIntent
   * would apply a one-day default.
   */
  static Intent createLoadIntent(final Context context, final String filename)
  {
    final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602480921_c7b96a35b8_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns UNKNOWN when no status has been stored yet. Otherwise it returns the enum whose name
   * putStatus last committed.
   */
  static PlaylistStatus readStatus(final ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if ( (prefs != null) && (prefs.contains(PREF_STATUS)) )
    {
      result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return result;
  }

  public static String getPrefix()
  {
    return PREFS_NAME + '.';
  }

  static void setCurrentPlaylist(final Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Returns a playlist only when the loader is neither cancelled nor failed and the file is young
   * enough. For example, with a max age of 86,400,000 and a file timestamp two days before now,
   * the age is 172,800,000, so the status becomes STALE and the method returns null. A timestamp
   * later than now gives a negative age, which is also STALE unless the max age is 0 or less.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
  {
    Playlist playlist = null;

    // Kept in a field so that a cancel or onDestroy can mark this loader cancelled while load is
    // still running.
    loader = new Playlist.PlaylistLoader();

    if (loader != null)
    {
      try
      {
        final long now = System.currentTimeMillis();

        loader.load(this, filename);

        // A cancelled load that throws nothing leaves the status at LOADING and returns null.
        if (!loader.isCancelled() && !loader.hasFailed())
        {
          // a max age of zero or less accepts a playlist of any age
          final long ageMillisecs = now - loader.timestamp;
          if ( (maxAgeMillisecs <= 0) || ( (ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs)) )
          {
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            //
            // notify the Audio Service
            //
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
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

  /**
   * Builds a new playlist with the same id and name, copies description, category, artwork and
   * flags, and adds tracks from four string-array resources. Returns null if the playlist or the
   * resources are null. Each id must name an existing string array, because getStringArray throws
   * Resources.NotFoundException otherwise.
   */
  private Playlist expandPlaylist(final Playlist playlist,
                                  final int filesResId, final int titlesResId, final int descriptionResId, final int trackTypesResId)
  {
    Playlist expanded = null;

    final Resources resources = getResources();
    if ((playlist != null) && (resources != null))
    {
      // Stored in a field so that a cancel or onDestroy can stop the build.
      expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
      if (expander != null)
      {
        final String[] files = resources.getStringArray(filesResId);
        final String[] titles = resources.getStringArray(titlesResId);
        final String[] descriptions = resources.getStringArray(descriptionResId);
        final String[] trackTypeNames = resources.getStringArray(trackTypesResId);

        expander.description = playlist.description;
        expander.category = playlist.category;
        expander.artwork = playlist.artwork;
        expander.flags = playlist.flags;

        expanded = expander
            .addTracks(files, titles, descriptions, trackTypeNames)
            .build();
      }
    }

    return expanded;
  }

  /**
   * On success it sets SAVED, broadcasts the filename and returns early. A null playlist, a null
   * or empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast
   * that carries the filename, which may be null.
   */
  private void savePlaylist(final Playlist playlist, final String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      // This step is needed on the save-after-expand path, where the status is still EXPANDED at
      // this point. onDestroy checks for SAVING before it cancels the loader.
      setStatus(PlaylistStatus.SAVING);
      // Replaces any earlier load loader, so a cancel now targets this save.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null)
      {
        try
        {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
          return;
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so the new status is already on disk before the next step runs
   * and before anyone queries it.
   */
  private void putStatus(final String pref, final PlaylistStatus status)
  {
    final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null)
    {
      final SharedPreferences.Editor ed = prefs.edit();
      if (ed != null)
      {
        ed.putString(pref, status.name());
        ed.commit();
      }
    }
  }

  /**
   * Keeps the field and the stored preference in step. Broadcasts report the field.
   */
  private void setStatus(final PlaylistStatus status)
  {
    this.status = status;
    putStatus(PREF_STATUS, status);
  }

  private void broadcastPlaylistSaved(final String filename)
  {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Puts the current status into EXTRA_STATUS, so setStatus must run before this. Every caller
   * here does so.
   */
  private void broadcastError(final String filename, final String playlistId)
  {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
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

   static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

   static boolean isExpanding(final ContextWrapper context)
  {
    final PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }

   static boolean isLoading(final ContextWrapper context)
  {
    final PlaylistStatus status = readStatus(context);
    // EXPANDING also counts as loading. All these helpers read only the last committed status.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

   static boolean isSavingOrExpanding(final ContextWrapper context)
  {
    final PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }


  public Audioplayer_1602480921_c7b96a35b8_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super(Audioplayer_1602480921_c7b96a35b8_PlaylistManager.class.getSimpleName());
    status = PlaylistStatus.UNKNOWN;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast helper depends on this being set. onCreate runs before any intent is
    // handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // cancel a load still in progress, unless a save is running
    if ( (status != PlaylistStatus.SAVING) &&
         (loader != null) && ((loader.isLoading()) || (loader.isSaving())))
    {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    // cancel an expansion still in progress
    if ( (expander != null) && ((expander.isRunning()) || (expander.isPending())))
    {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A one-day default applies only when the extra is absent.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

        final Playlist playlist;
        if ( (filename != null) && (!"".equals(filename)) )
        {
          playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Any cancellation wins over the load result. Even a playlist that loaded is then
          // dropped and never becomes current.
          if ( (cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())) )
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else
          {
            if (playlist != null)
            {
              final Intent loaded = new Intent();
              loaded.setAction(BROADCAST_PLAYLIST_LOADED);
              loaded.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              loaded.putExtra(EXTRA_FILENAME, filename);
              loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(loaded);
            }
            else
            {
              // notify listeners that the load has failed
              final Intent notLoaded = new Intent();
              notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
              // Reports the status loadPlaylist left behind, for example STALE, NOT_FOUND or
              // ERROR_LOADING.
              notLoaded.putExtra(EXTRA_STATUS, status.name());
              notLoaded.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(notLoaded);
            }
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else
      if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        final Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          final String playlistId = playlist.id;
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this check, so the flag alone decides. savePlaylist then
          // rejects the null name with ERROR_SAVING.
          final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          final Playlist expandedPlaylist;
          // A cancel that arrived before this step ends the intent before any resources are read.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            expandedPlaylist = null;
            return;
          }
          else
          {
            // the resource ids name string arrays of files, titles, descriptions and track types
            expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
          }

          // This catches a cancel that happened during the build. The cancel discards any result.
          if ( ((expander != null) && (expander.isCancelled())) )
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else
          {
            if (expandedPlaylist != null)
            {
              setStatus(PlaylistStatus.EXPANDED);
              AudioService.onPlaylistExpanded(expandedPlaylist);

              final Intent expanded = new Intent();
              expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expanded.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist becomes current only after AudioService has been told about
              // it and before any save starts. The broadcast carries only its id.
              currentPlaylist = expandedPlaylist;
              expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(expanded);

              // save expanded playlist
              if (saveAfterExpanding)
              {
                // savePlaylist moves the status on to SAVED or ERROR_SAVING, so EXPANDED does not
                // remain as the final status.
                savePlaylist(expandedPlaylist, filename);
              }
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else
      if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // If no playlist is current, this ends with ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId)
  {
    if ( (intent != null) && (ACTION_CANCEL.equals(intent.getAction())) )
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

      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
