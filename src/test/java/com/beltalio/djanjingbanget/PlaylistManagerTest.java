/*
 * Runs each playlist manager variant through reflection: the class is found by its stamp, its
 * intent handler is invoked directly, and its static members are reached by their signatures
 * through call. setUp clears the static playlist, then registers a local receiver for the five
 * broadcast actions under the variant's prefix. run clears what was received, invokes
 * onHandleIntent, idles the main looper so the broadcasts arrive, and appends the status read
 * back. Each test can therefore compare one string such as "[PLAYLIST_SAVED] SAVED".
 */
package com.beltalio.djanjingbanget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * One body run on each of the eight playlist managers, through their own intents and static
 * queries (found by their types, since each variant names them differently). The service runs
 * its intents here synchronously; local broadcasts are delivered by idling the main looper.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys use this fixed prefix, unlike action and broadcast names, which come from the
     * variant's prefix(); keys are formed by appending names such as "FILENAME".
     */
    private static final String EXTRA = "com.beltalio.djanjingbanget.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        List<Object[]> stamps = new ArrayList<>();
        // The runner builds one test instance per stamp, and names each run after it through {0}.
        for (String s : new String[] {"1602480916_6da9614050", "1602480918_6e12552544", "1602480918_8be59744aa",
                "1602480919_5536c2466a", "1602480920_c9c5ec2f49", "1602480921_c7b96a35b8",
                "1602480922_8c144d51c4", "1602480922_993697f396"}) {
            stamps.add(new Object[] {s});
        }
        return stamps;
    }

    private final String stamp;
    /**
     * Broadcasts in arrival order, each as an action suffix with an optional status, e.g.
     * "PLAYLIST_NOT_LOADED/STALE"; run empties it before each intent.
     */
    private final List<String> received = new ArrayList<>();
    private Application app;
    private Class<?> manager;
    private Service service;

    public PlaylistManagerTest(String stamp) {
        this.stamp = stamp;
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        manager = Class.forName("com.beltalio.djanjingbanget.Audioplayer_" + stamp + "_PlaylistManager");
        // Cleared before the service is built, so a playlist left by an earlier test or variant
        // cannot change the outcome.
        setPlaylist(null);
        String broadcast = prefix() + "broadcast.";
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(broadcast + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Stripping the prefix turns the ERROR action carrying status ERROR_SAVING into
                // "ERROR/ERROR_SAVING"; a broadcast without a status adds just its suffix.
                received.add(intent.getAction().substring(broadcast.length()) + (status == null ? "" : "/" + status));
            }
        }, filter);
        // Only created, never started: intents reach it through run or a direct onStartCommand
        // call.
        service = Robolectric.buildService((Class<? extends Service>) manager).create().get();
    }

    @Test
    public void loadTellsFreshStaleMissingAndUnreadable() throws Exception {
        setPlaylist(new Playlist("p1", "Summary"));
        assertEquals("[PLAYLIST_SAVED] SAVED", run(intent("SAVE", "list")));
        setPlaylist(null);
        // The file was just written, so its age is under the 60000 ms limit and the load reports
        // FRESH.
        assertEquals("[PLAYLIST_LOADED] FRESH", run(loadIntent("list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L)));
        assertEquals("p1", playlist().id);
        // After 10 ms the saved file is older than the 5 ms limit below, so that load reports
        // STALE.
        Thread.sleep(10);
        assertEquals("[PLAYLIST_NOT_LOADED/STALE] STALE", run(loadIntent("list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L)));
        assertEquals("[PLAYLIST_NOT_LOADED/NOT_FOUND] NOT_FOUND", run(loadIntent("none")));
        // A file that exists but holds no playlist, so loading it fails with ERROR_LOADING rather
        // than NOT_FOUND.
        try (OutputStream out = app.openFileOutput("bad", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        assertEquals("[PLAYLIST_NOT_LOADED/ERROR_LOADING] ERROR_LOADING", run(loadIntent("bad")));
    }

    @Test
    public void expandsTheAppsArraysThenSavesAndLoadsBack() throws Exception {
        Playlist summary = new Playlist("p1", "Summary");
        for (Field f : properties()) {
            // Each property gets a value by its type: String fields their own name, boolean true,
            // int 7, and any other type 7L, so the copy check below can tell them apart.
            f.set(summary, f.getType() == String.class ? f.getName() : f.getType() == boolean.class ? (Object) true
                    : f.getType() == int.class ? (Object) 7 : (Object) 7L);
        }
        setPlaylist(summary);
        Intent expand = intent("EXPAND", "list").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        // Expanding with SAVE_AFTER_EXPANDING must send both broadcasts, expanded first, and leave
        // the status at SAVED.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED] SAVED", run(expand));

        Playlist expanded = playlist();
        assertSame("the audio service gets the expanded playlist", expanded, AudioService.playlist);
        int copied = 0;
        for (Field f : properties()) {
            // Counts the properties whose value matches the summary's; the assertion requires
            // exactly four to be carried over.
            copied += f.get(expanded).equals(f.get(summary)) ? 1 : 0;
        }
        assertEquals("the variant's four properties are carried over", 4, copied);
        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.playlist_files);
        String[] titles = res.getStringArray(R.array.playlist_titles);
        String[] descriptions = res.getStringArray(R.array.playlist_descriptions);
        assertEquals(files.length, expanded.tracks.size());
        for (int i = 0; i < files.length; i++) {
            AudioItem track = expanded.tracks.get(i);
            // Track i must come from index i of each array, compared as one concatenated string.
            assertEquals(files[i] + titles[i] + descriptions[i], track.url + track.title + track.description);
        }

        setPlaylist(null);
        assertEquals("[PLAYLIST_LOADED] FRESH", run(loadIntent("list")));
        // The loaded playlist is a new object; describe then checks its content matches field by
        // field.
        assertNotSame(expanded, playlist());
        assertEquals(describe(expanded), describe(playlist()));
    }

    @Test
    public void saveWithoutAPlaylistIsAnError() throws Exception {
        assertEquals("[ERROR/ERROR_SAVING] ERROR_SAVING", run(intent("SAVE", "list")));
        // A failed save leaves no file behind.
        assertFalse(app.getFileStreamPath("list").exists());
    }

    @Test
    public void cancelStopsTheServiceAndTheLoadAfterIt() throws Exception {
        setPlaylist(new Playlist("p1", "Summary"));
        run(intent("SAVE", "list"));
        // CANCEL goes through onStartCommand with start id 1 instead of run; the service must stop
        // itself, and later loads and expands then report cancellation.
        service.onStartCommand(intent("CANCEL", null), 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("[ERROR/CANCELLED_LOADING] CANCELLED_LOADING", run(loadIntent("list")));
        assertEquals("[ERROR/CANCELLED_EXPANDING] CANCELLED_EXPANDING", run(intent("EXPAND", "list")));
    }

    private String run(Intent intent) throws Exception {
        received.clear();
        // getDeclaredMethod only finds the handler if the variant class declares it itself.
        Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        // Idling delivers the queued local broadcasts to the receiver before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The status comes from the static method taking a ContextWrapper and returning
        // PlaylistStatus; its string form follows the broadcast list.
        return received + " " + call(PlaylistStatus.class, new Class<?>[] {ContextWrapper.class}, app);
    }

    private Intent intent(String action, String filename) throws Exception {
        return new Intent(prefix() + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent loadIntent(String filename) throws Exception {
        // The variant's static factory taking a Context and a file name builds its load intent.
        return (Intent) call(Intent.class, new Class<?>[] {Context.class, String.class}, app, filename);
    }

    private String prefix() throws Exception {
        // The variant's static no-argument String method gives the prefix for actions and
        // broadcasts.
        return (String) call(String.class, new Class<?>[0]);
    }

    private Playlist playlist() throws Exception {
        return (Playlist) call(Playlist.class, new Class<?>[0]);
    }

    private void setPlaylist(Playlist playlist) throws Exception {
        call(void.class, new Class<?>[] {Playlist.class}, playlist);
    }

    /** Calls the manager's static method that has these types, whatever the variant names it. */
    private Object call(Class<?> returns, Class<?>[] parameters, Object... args) throws Exception {
        // Only name-independent traits are matched: static, return type and exact parameter types;
        // the first declared method that fits is invoked.
        for (Method m : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returns
                    && Arrays.equals(m.getParameterTypes(), parameters)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        // E.g. "...has no static Playlist[]" when no static no-argument method returns a Playlist.
        throw new AssertionError(manager.getSimpleName() + " has no static " + returns.getSimpleName() + Arrays.toString(parameters));
    }

    private static List<Field> properties() {
        List<Field> fields = new ArrayList<>();
        // getFields returns public fields, inherited ones included; only the non-final ones count
        // as the variant's properties.
        for (Field f : Playlist.class.getFields()) {
            if (!Modifier.isFinal(f.getModifiers())) {
                fields.add(f);
            }
        }
        return fields;
    }

    private static String describe(Playlist p) throws Exception {
        // Starts with id and name, then each property as name=value, then each track's url, title,
        // description and track type joined by '|'.
        StringBuilder s = new StringBuilder(p.id + " " + p.name);
        for (Field f : properties()) {
            s.append(' ').append(f.getName()).append('=').append(f.get(p));
        }
        for (AudioItem t : p.tracks) {
            s.append(' ').append(t.url).append('|').append(t.title).append('|').append(t.description).append('|').append(t.trackType);
        }
        return s.toString();
    }
}
