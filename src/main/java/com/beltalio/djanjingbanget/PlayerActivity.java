/*
 * Builds the track grid in onCreate, then waits on two asynchronous sources: the playlist
 * manager's local broadcasts, which fill tracks, and the bound AudioCacheService, whose connection
 * creates the TrackResolver. A tap resolves the item and plays the returned path. A long press
 * starts an info request: it shows dialog 3, arms a ten-second fallback and reads the file's tags
 * on a worker thread. The infoItem field ties these steps together. answer runs a result only
 * while infoItem is still that item, and freeResolvedObjects nulls it, so late results for a
 * finished request are dropped. Subclasses supply the callbacks and the dialog text.
 */
package com.beltalio.djanjingbanget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen every Audioplayer_* activity shows: the tracks of the app's playlist in a
 * grid; a tap plays a track, a long press shows its info. Each activity keeps its own info fields
 * and makes its own four callbacks.
 */
abstract class PlayerActivity extends Activity {

    /**
     * Both names are "playlist": the file loaded in onCreate, also written after expanding, and
     * the id of a freshly expanded playlist.
     */
    static final String PLAYLIST_FILENAME = "playlist";
    static final String PLAYLIST_ID = "playlist";
    static final String CACHE_FILENAME = "audio_cache";
    /**
     * Ten seconds, after which the subclass's fallback shows dialog 2 with only the item's own
     * fields.
     */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 10000L;

    /**
     * Created on the main thread, so everything posted to it runs there, including the timeout and
     * every answer.
     */
    final Handler handler = new Handler();
    final List<AudioItem> tracks = new ArrayList<AudioItem>();
    RecyclerView trackGrid;
    AudioCacheService cacheService;
    TrackResolver trackResolver;
    MediaPlayer mediaPlayer;
    /**
     * The fallback currently posted; removing it from the handler is how a timeout is cancelled.
     */
    Runnable trackInfoTimeout;
    /**
     * The item whose info is asked for; null once the answer or the fallback has been shown, so a
     * later answer is dropped.
     */
    AudioItem infoItem;
    /**
     * Kept so adjustShowAlbum can change dialog 2's text, because the activity builds a managed
     * dialog only on the first showDialog for that id.
     */
    AlertDialog infoDialog;

    abstract TrackResolver.ItemListener createItemListener(AudioItem item);

    abstract InfoCallback createTrackInfoCallback(AudioItem item);

    abstract Runnable createTrackInfoFallback(AudioItem item);

    abstract Runnable createTrackInfoErrorNotifier();

    /**
     * The text of dialog 2, made from this activity's info fields.
     */
    abstract String infoText();

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The unchecked cast requires the service's binder to be a ServiceBinder of
            // AudioCacheService.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.switchCache(CACHE_FILENAME);
            // trackResolver exists only from here on, so a tap or long press needs the service to
            // be connected first.
            trackResolver = new TrackResolver(PlayerActivity.this, cacheService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    // Shows the playlist once loaded or expanded; expands it from the app's arrays when no saved
    // one could be loaded
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audioplayer_1602480919_5536c2466a_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED
                    .equals(intent.getAction())) {
                expandPlaylist();
            }
            else {
                // The list is cleared and refilled rather than replaced, because the adapter reads
                // this same final list.
                tracks.clear();
                tracks.addAll(Audioplayer_1602480919_5536c2466a_PlaylistManager.getPlaylist().tracks);
                trackGrid.getAdapter().notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        trackGrid = new RecyclerView(this);
        trackGrid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackGrid.setAdapter(new TrackAdapter());
        setContentView(trackGrid);

        IntentFilter filter = new IntentFilter(
            Audioplayer_1602480919_5536c2466a_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1602480919_5536c2466a_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1602480919_5536c2466a_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is started at the end of onCreate, so an early LOADED or
        // NOT_LOADED broadcast is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        startService(Audioplayer_1602480919_5536c2466a_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.onDestroy();
    }

    void expandPlaylist() {
        // A fresh, empty playlist with the fixed id and the app name is set first. The manager is
        // then asked to fill it from the four resource arrays and save it under the file onCreate
        // loads, so the next start finds it.
        Audioplayer_1602480919_5536c2466a_PlaylistManager.setPlaylist(
            new Playlist(PLAYLIST_ID, getString(R.string.app_name)));

        Intent intent = new Intent(Audioplayer_1602480919_5536c2466a_PlaylistManager.ACTION_EXPAND, null,
            this, Audioplayer_1602480919_5536c2466a_PlaylistManager.class);
        intent.putExtra(Audioplayer_1602480919_5536c2466a_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(Audioplayer_1602480919_5536c2466a_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(Audioplayer_1602480919_5536c2466a_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
            R.array.playlist_descriptions);
        intent.putExtra(Audioplayer_1602480919_5536c2466a_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
            R.array.playlist_track_types);
        intent.putExtra(Audioplayer_1602480919_5536c2466a_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(Audioplayer_1602480919_5536c2466a_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    void onTrackChosen(AudioItem item) {
        trackResolver.resolve(item, createItemListener(item));
    }

    // Plays the resolved file
    void onTrackResolved(AudioItem item, ResolvedTrack resolvedTrack) {
        // Only one MediaPlayer exists at a time; the previous one is released before the new track
        // starts.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(resolvedTrack.path);
            // prepare blocks the main thread until the source is ready. An IOException only prints
            // the trace and leaves the new player unstarted.
            mediaPlayer.prepare();
            mediaPlayer.start();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows dialog 3 until the track's tags are read; the fallback shows dialog 2 if they are not
     * read in time.
     */
    void showTrackInfo(final AudioItem item) {
        // Cancelling first keeps an earlier request's fallback from firing over this one.
        cancelTrackInfoTimeout();
        showDialog(3);
        // A second long press replaces this value, which drops every later answer to the first
        // request.
        infoItem = item;
        trackInfoTimeout = createTrackInfoFallback(item);
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);

        trackResolver.resolve(item, new TrackResolver.ItemListener() {
            @Override
            public void onResolved(ResolvedTrack resolvedTrack) {
                readTrackInfo(item, resolvedTrack.path);
            }

            @Override
            public void onError(String url, int errorCode) {
                // A resolve error shows the error notifier through answer, so it applies only
                // while this is still the current request.
                answer(item, createTrackInfoErrorNotifier());
            }
        });
    }

    // Reads the file's tags off the main thread and answers on it
    void readTrackInfo(final AudioItem item, final String path) {
        // The callback is made on the main thread before the worker starts; the worker only hands
        // it to answer.
        final InfoCallback callback = createTrackInfoCallback(item);
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    // Failures in setDataSource or extractMetadata arrive as RuntimeException,
                    // e.g. IllegalArgumentException for an unreadable path, and become the error
                    // notifier.
                    retriever.setDataSource(path);
                    final TrackInfo info = new TrackInfo();
                    info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
                    info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
                    answer(item, new Runnable() {
                        @Override
                        public void run() {
                            callback.onTrackInfo(info);
                        }
                    });
                }
                catch (RuntimeException e) {
                    answer(item, createTrackInfoErrorNotifier());
                }
                finally {
                    try {
                        // Runs on every path so the retriever's native resources are freed.
                        retriever.release();
                    }
                    catch (IOException e) {
                        // Nothing
                    }
                }
            }
        }).start();
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes "" so the info text never shows null.
        return value != null ? value : "";
    }

    // Runs the answer on the main thread unless this request has already been answered; an
    // answer, a failure too, ends the request and its fallback
    private void answer(final AudioItem item, final Runnable runnable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // This is a reference comparison: only the item of the latest request passes, and
                // once freeResolvedObjects has nulled infoItem, nothing does.
                if (infoItem == item) {
                    runnable.run();
                    // An error also cancels the fallback here, and freeResolvedObjects then marks
                    // the request as done.
                    cancelTrackInfoTimeout();
                    freeResolvedObjects();
                }
            }
        });
    }

    void cancelTrackInfoTimeout() {
        handler.removeCallbacks(trackInfoTimeout);
    }

    // Puts the info fields into dialog 2 when it already exists
    void adjustShowAlbum() {
        if (infoDialog != null) {
            // Updates the text only after dialog 2 was created once; on first creation the text
            // comes from infoText in onCreateDialog.
            infoDialog.setMessage(infoText());
        }
    }

    void freeResolvedObjects() {
        infoItem = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the spinner shown during a lookup and dialog 2 shows the info; any other id
        // gives null and no dialog.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        if (id == 2) {
            infoDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info)
                .setMessage(infoText())
                .setPositiveButton(android.R.string.ok, null)
                .create();
            return infoDialog;
        }
        return null;
    }

    // One cell per track showing its title; a tap plays it, a long press shows its info
    class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            view.setPadding(16, 16, 16, 16);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // item is final so each listener keeps the track for this bind; a rebind sets new
            // listeners.
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTrackChosen(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showTrackInfo(item);
                    // Returning true consumes the long press so no click follows it.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
